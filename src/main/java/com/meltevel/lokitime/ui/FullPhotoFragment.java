/*
 * Shows one locally stored photo full-screen under a name and lets the user copy it into the
 * public Downloads directory. newInstance packs the name and file path into the arguments, and
 * onCreate reads them back. handleViews then loads the file with Picasso and hides the spinner
 * whether loading succeeds or fails. The save button runs saveImage, which streams the file to
 * Downloads under the same file name, registers the copy with the system and reports the result in
 * a toast.
 */
package com.meltevel.lokitime.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meltevel.lokitime.OnFragmentInteractionListener;
import com.meltevel.lokitime.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FullPhotoFragment extends Fragment {

	private static final String ARG_PATH = "path";
	private static final String ARG_WORKER_NAME = "name";

	private OnFragmentInteractionListener mListener;

	private ImageView image;
	private ProgressBar progress;
	private TextView name;
	private ImageView imageSave;

	private String mPath;
	private String mName;

	/**
	 * The values go through setArguments so they survive the system recreating the fragment, which
	 * it does through the empty constructor below.
	 */
	public static FullPhotoFragment newInstance(String name, String path) {
		FullPhotoFragment fragment = new FullPhotoFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PATH, path);
		args.putString(ARG_WORKER_NAME, name);
		fragment.setArguments(args);
		return fragment;
	}

	public FullPhotoFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mPath = getArguments().getString(ARG_PATH);
			mName = getArguments().getString(ARG_WORKER_NAME);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_full_photo,
				container, false);
		handleViews(rootView);
		return rootView;
	}

	private void handleViews(View rootView) {

		name = (TextView) rootView.findViewById(R.id.text_name);
		name.setText(mName);
		progress = (ProgressBar) rootView.findViewById(R.id.progress);
		image = (ImageView) rootView.findViewById(R.id.image);

		// fit() scales to the ImageView's measured size and centerInside keeps the whole image
		// visible. The logo shows while loading, and the error drawable shows if loading fails.
		Picasso.with(getActivity()).load(new File(mPath))
				.placeholder(R.drawable.login_logo)
				.error(R.drawable.image_error).noFade().fit().centerInside()
				.into(image, new Callback.EmptyCallback() {
					@Override
					public void onSuccess() {
						progress.setVisibility(View.GONE);
						super.onSuccess();
					}

					@Override
					public void onError() {
						progress.setVisibility(View.GONE);
						super.onError();
					}
				});

		imageSave = (ImageView) rootView.findViewById(R.id.image_download);
		imageSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveImage();
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
	
	/**
	 * The exception message fills the format argument of the toast_image_failed_copy string
	 * resource.
	 */
	private void showFailedToast(String ex) {
		String toastMessage = getActivity().getResources().getString(
				R.string.toast_image_failed_copy, ex);
		Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_LONG).show();
	}

	private void saveImage() {
		boolean copied = false;
		Context context = getActivity();
		try {

			File fileIn = new File(mPath);
			String target = fileIn.getName();

			File dirOut = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			File fileOut = new File(dirOut, target);

			InputStream in = null;
			OutputStream out = null;
			try {

				// The two streams are opened separately so the toast carries the specific error.
				// Returning here still runs the finally block, which closes whichever stream was
				// opened, and leaves copied false so no success toast appears. FileOutputStream
				// overwrites any existing file of the same name in Downloads.
				try {
					in = new FileInputStream(fileIn);
				} catch (IOException e) {
					showFailedToast(e.getMessage());
					return;
				}
				try {
					out = new FileOutputStream(fileOut);
				} catch (IOException e) {
					showFailedToast(e.getMessage());
					return;
				}

				copyFile(in, out);
				copied = true;
				// DownloadManager.addCompletedDownload needs HONEYCOMB_MR1 (API 12); older devices
				// get a media-scanner broadcast instead.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					addDownload(context, fileOut);
				} else {
					galleryAddPic(context, fileOut);
				}
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						// NOOP
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						// NOOP
					}
				}
			}
		} catch (Exception ex) {
			// Any other exception lands here, including one thrown while registering the copy. If
			// it comes after copied was set, both the failure toast and the success toast are
			// shown.
			showFailedToast(ex.getMessage());
		}
		if (copied && context != null) {
			Toast.makeText(context, R.string.file_copied_success,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1, writing only the bytes actually read; a
	 * 2500-byte file takes writes of 1024, 1024 and 452. Neither stream is closed here, because
	 * saveImage does that.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	private void galleryAddPic(Context context, File file) {

		if (context != null) {
			Intent mediaScanIntent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(file);
			mediaScanIntent.setData(contentUri);
			context.sendBroadcast(mediaScanIntent);
		}
	}

	/**
	 * The lint warning is suppressed because the only caller gates this on HONEYCOMB_MR1. The copy
	 * is recorded with its file name as title, as scannable by the media scanner and with a
	 * visible notification. The MIME type is always image/jpeg, whatever the file holds.
	 */
	@SuppressLint("NewApi")
	private void addDownload(Context context, File file) {
		if (context != null) {
			DownloadManager dm = (DownloadManager) context
					.getSystemService(Context.DOWNLOAD_SERVICE);
			if (dm != null) {
				dm.addCompletedDownload(file.getName(),
						"Downloaded: " + file.getName(), true, "image/jpeg",
						file.getAbsolutePath(), file.length(), true);
			}
		}
	}
}
