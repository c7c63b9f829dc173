/*
 * Shows a numeric keypad dialog that collects a five-digit pin and hands it to an
 * OnPinSetListener. In enter mode, one full entry enables OK. In set mode, chosen by the isSetMode
 * argument, the first five digits go to pin, the field clears, and a second entry fills
 * confirmPin; OK is enabled only once that confirmation is full. Every key press reaches onClick,
 * which routes digits to addInput, delete to removeLastInput and OK to processOKAction, while
 * isConfirmMode decides which buffer gets edited.
 */
package com.meltevel.lokitime.pin;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.meltevel.lokitime.R;

public class PinDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Both buffers start empty rather than null, so the length checks in addInput and
     * removeLastInput work before any key is pressed.
     */
    String pin = "";
    String confirmPin = "";
    EditText pinText;
    TextView pinTitle;
    Button btn1;
    Button btn2;
    Button btn3;
    Button btn4;
    Button btn5;
    Button btn6;
    Button btn7;
    Button btn8;
    Button btn9;
    Button btn0;
    Button btnOk;
    Button btnDel;
    /**
     * May stay null, in which case a valid OK press is ignored.
     */
    private OnPinSetListener mPinListener;
    Boolean isSetMode = false;
    /**
     * Becomes true after the first full entry in set mode and is never reset, so from then on
     * digits and deletes only touch confirmPin.
     */
    Boolean isConfirmMode = false;

    public void setOnPinSetListener(OnPinSetListener pinListener) {
        mPinListener = pinListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The mode comes from the arguments bundle, so arguments must be supplied before the
        // fragment is created; getArguments() is dereferenced without a null check.
        isSetMode = getArguments().getBoolean("isSetMode", false);
        // Keep fragment around on screen rotates
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.my_dialog, container, false);
        getDialog().setCanceledOnTouchOutside(true);
        handleViews(rootView);
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // hide title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    private void handleViews(View rootView) {
        // findViewsById
        btn0 = (Button) rootView.findViewById(R.id.mdBtn0);
        btn1 = (Button) rootView.findViewById(R.id.mdBtn1);
        btn2 = (Button) rootView.findViewById(R.id.mdBtn2);
        btn3 = (Button) rootView.findViewById(R.id.mdBtn3);
        btn4 = (Button) rootView.findViewById(R.id.mdBtn4);
        btn5 = (Button) rootView.findViewById(R.id.mdBtn5);
        btn6 = (Button) rootView.findViewById(R.id.mdBtn6);
        btn7 = (Button) rootView.findViewById(R.id.mdBtn7);
        btn8 = (Button) rootView.findViewById(R.id.mdBtn8);
        btn9 = (Button) rootView.findViewById(R.id.mdBtn9);
        btnDel = (Button) rootView.findViewById(R.id.mdBtnDel);
        btnOk = (Button) rootView.findViewById(R.id.mdBtnOK);
        // OK starts disabled; addInput enables it once the entry counts as complete.
        disableOK();

        pinText = (EditText) rootView.findViewById(R.id.pin_text);

        pinTitle = (TextView) rootView.findViewById(R.id.pin_tile);
        // In set mode the title keeps the layout's own text until setPinMode switches it to the
        // confirm prompt.
        if(!isSetMode)
            pinTitle.setText(getString(R.string.enter_pin_code));
        // handle button clicks
        btn0.setOnClickListener(this);
        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn3.setOnClickListener(this);
        btn4.setOnClickListener(this);
        btn5.setOnClickListener(this);
        btn6.setOnClickListener(this);
        btn7.setOnClickListener(this);
        btn8.setOnClickListener(this);
        btn9.setOnClickListener(this);
        btnDel.setOnClickListener(this);
        btnOk.setOnClickListener(this);
    }

    private void enableOK () {
        btnOk.setEnabled(true);
        btnOk.setBackgroundColor(getResources().getColor(R.color.pinGreen));
    }

    private void disableOK () {
        btnOk.setEnabled(false);
        btnOk.setBackgroundColor(getResources().getColor(R.color.colorGrey));
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Skips showing when a fragment with this tag is already attached, so repeated calls do
        // not stack duplicate dialogs.
        if (manager.findFragmentByTag(tag) == null) {
            super.show(manager, tag);
        }
    }
    private boolean isValid() {
        boolean isValid = false;
        // In set mode the result is true only in confirm mode with matching entries; before
        // confirmation starts it stays false.
        if (isSetMode ) {
            if(isConfirmMode) {
                isValid = pin.equals(confirmPin);
                if (!isValid) {
                    pinTitle.setText(getString(R.string.pin_code_not_match));
                    pinTitle.setTextColor(getResources().getColor(R.color.roster_worker_onbreak_gradient_dark));
                    // Only the confirmation is cleared, so the first entry survives and the user
                    // types the confirmation again; OK waits for it.
                    confirmPin = "";
                    disableOK();
                }
            }
        } else if (pin.length() == 5){
            isValid = true;
        }
        else {
            isValid = false;
        }

        return isValid;
    }
    private void processOKAction() {
        // Nothing here dismisses the dialog; a valid OK only passes the first entry, pin, to the
        // listener.
        if (isValid()) {
            if (mPinListener != null)
                mPinListener.onPinSet(pin);

        }

    }

    private String getPinToSet() {
        String pinToSet = "";
        if (!isConfirmMode) {
            pinToSet = pin;
        }
        else {
            pinToSet = confirmPin;
        }
        return pinToSet;
    }
    private void setPinMode() {
        if (isSetMode && !isConfirmMode) {
            isConfirmMode = true;
            pinTitle.setText(getString(R.string.pin_code_confirm));
        }

    }
    private void setPinToSet(String pinToSet) {
        if (!isConfirmMode) {
            pin = pinToSet;
        }
        else {
            confirmPin =  pinToSet;
        }
    }
    private void addInput(int number) {
        String pinToSet = getPinToSet();
        // Input is capped at five digits; further presses do nothing until delete shortens the
        // active buffer.
        if (pinToSet.length() < 5) {
            pinToSet += String.valueOf(number);
            pinText.setText(pinToSet);
            setPinToSet(pinToSet);
            if (pinToSet.length() == 5) {
                // In set mode OK waits for the confirmation, not the first entry.
                boolean complete = !isSetMode || isConfirmMode;
                // complete is computed before setPinMode flips isConfirmMode. In set mode, a first
                // 12345 gives false and opens confirmation, and a second 12345 gives true and
                // enables OK. In enter mode, one 12345 enables OK and stays visible.
                if (isSetMode) {
                    pinText.setText("");
                    setPinMode();
                }
                if (complete) {
                    enableOK();
                }
            }
        }
    }

    private void removeLastInput() {
        String pinToSet = getPinToSet();
        if (pinToSet.length() > 0) {
            pinToSet = pinToSet.substring(0, pinToSet.length() - 1);
            // Any delete disables OK because the active buffer drops below five digits; in confirm
            // mode delete cannot reach the first entry, and an empty buffer is left unchanged.
            disableOK();
            setPinToSet(pinToSet);
            pinText.setText(pinToSet);
        }

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mdBtn1:
                addInput(1);
                break;
            case R.id.mdBtn2:
                addInput(2);
                break;
            case R.id.mdBtn3:
                addInput(3);
                break;
            case R.id.mdBtn4:
                addInput(4);
                break;
            case R.id.mdBtn5:
                addInput(5);
                break;
            case R.id.mdBtn6:
                addInput(6);
                break;
            case R.id.mdBtn7:
                addInput(7);
                break;
            case R.id.mdBtn8:
                addInput(8);
                break;
            case R.id.mdBtn9:
                addInput(9);
                break;
            case R.id.mdBtnDel:
                removeLastInput();
                break;
            case R.id.mdBtn0:
                addInput(0);
                break;
            case R.id.mdBtnOK:
                processOKAction();
                break;
            default:
                break;

        }

    }
}
