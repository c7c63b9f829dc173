/*
 * Builds an in-memory PDF that lists workers by name and card number under a title, and returns it
 * as a string. Coordinates follow PDF convention, with y counted upward from the bottom of a 595
 * by 842 point page, so the layout walks top downward. Each worker uses WORKER_ITEM_HEIGHT plus
 * SPACE_BETWEEN_ITEMS points, and a new page starts when too little room is left for another item.
 */
package com.meltevel.lokitime.helpers;

import android.content.Context;

import com.meltevel.lokitime.R;
import com.meltevel.lokitime.model.WorkersInfo;

import crl.android.pdfwriter.PDFWriter;

public class ExportWorkersToPdf {
    private static final int PAGE_WIDTH = 595;
    private static final int PAGE_HEIGHT = 842;
    private static final int LEFT_MARGIN = 20;
    private static final int TOP_MARGIN = 20;
    private static final int TEXT_FONT_SIZE = 9;
    private static final int TITLE_FONT_SIZE = 12;
    private static final int WORKER_NAME_FONT_SIZE = 12;
    private static final int TITLE_TEXT_COLOR = 0x4F81BD;
    private static final int ITEM_PADDING = 4;
    private static final int SPACE_BETWEEN_ITEMS = 20;
    private static final int WORKER_ITEM_HEIGHT = 104;
    private static final String FONT_STANDART = "Times-Roman";
    private static final String FONT_STANDART_BOLD = "Times-Bold";

    private Context context;
    private PDFWriter pdf;
    /**
     * The default is replaced by the R.string.pdf_encoding resource whenever a context is given;
     * it is applied on every setFont call.
     */
    private String encoding = "StandardEncoding";


    public ExportWorkersToPdf(Context context) {
        this.context = context;

        if(null != context)
            encoding = context.getResources().getString(R.string.pdf_encoding);
    }

    private int outTitle(String siteName) {
        pdf.setFont("Type1", FONT_STANDART_BOLD, encoding);

        int top = 816;

        // The title color uses the same components as TITLE_TEXT_COLOR (79, 129, 189) scaled to
        // the 0 to 1 range, and the color is reset to black after the title.
        pdf.setColor(79f / 256f, 129f / 256f, 189f / 256f);
        pdf.addText(LEFT_MARGIN, top, TITLE_FONT_SIZE, siteName);

        pdf.setColor(0f / 255f, 0f / 255f, 0f / 255f);

        // With a baseline of 816, this returns 810 as the top of the first item.
        return top - 6;
    }

    /**
     * Writes the worker's name and card number below top and returns the top of the next item.
     */
    private int outWorker(WorkersInfo.WorkerInfo workerInfo, int top) {
        // For top 790: the name baseline is 778, the card line is at 778 - 13 = 765, and the next
        // item starts at 790 - 104 = 686.
        int y = top - WORKER_NAME_FONT_SIZE;
        pdf.setFont("Type1", FONT_STANDART_BOLD, encoding);
        pdf.addText(LEFT_MARGIN, y, WORKER_NAME_FONT_SIZE, workerInfo.getName());
        y -= ITEM_PADDING + TEXT_FONT_SIZE;
        pdf.setFont("Type1", FONT_STANDART, encoding);
        pdf.addText(LEFT_MARGIN, y, TEXT_FONT_SIZE, WorkersInfo.WorkerInfo.getValue(workerInfo.card_number));
        return top - WORKER_ITEM_HEIGHT;
    }

    public String exportToPdf(String siteName, WorkersInfo.WorkerInfo.List list) {
        // A fresh writer is created on each call, so the object can export several lists in turn.
        pdf = new PDFWriter(PAGE_WIDTH, PAGE_HEIGHT);

        int top = outTitle(siteName);
        top -= SPACE_BETWEEN_ITEMS;
        int currItem = 0;

        while(currItem < list.size()) {
            // Trace: the title gives 810, minus 20 is 790; the first item returns 686, minus 20 is
            // 666. Each item therefore costs 124 points, and a break happens once top falls below
            // 124.
            top = outWorker(list.get(currItem), top) - SPACE_BETWEEN_ITEMS;

            currItem++;

            // start a new page when the next item no longer fits, unless this was the last one
            if((top < (WORKER_ITEM_HEIGHT + TOP_MARGIN)) &&
                    (currItem != list.size())) {
                pdf.newPage();
                // A new page starts at 822 and carries no title.
                top = PAGE_HEIGHT - TOP_MARGIN;
            }
        }

        // An empty list yields a single page containing only the title.
        return pdf.asString();
    }
}
