/*
 * Shows the tail of the selected profile's log file in a list and lets the user export that file
 * to another app. setConfiguration stores the profile, resets the reader when the profile object
 * changes, registers one local broadcast receiver for the status and counter actions, and reads
 * lines. Later broadcasts read more lines from the same open reader, so each read resumes where
 * the last one stopped. The line list is shared with the adapter and capped at 100 entries.
 * onCreateView must run before setConfiguration or the broadcast callbacks, because it creates the
 * view, list and adapter.
 */
package it.valrevan.sstpvpnclient;

import android.app.Fragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.shenlongip.sstp.R;

import it.valrevan.common.dialogs.AppDialogListener;
import it.valrevan.common.dialogs.SendToDialogFragment;
import it.valrevan.common.saveto.SendToSdCardActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class LogFragment extends Fragment implements AppDialogListener, StatusListener, ConfigurationReceiver {

	/**
	 * Non-null only while registered with LocalBroadcastManager; it is reset to null after every
	 * unregister, so a later setConfiguration registers it again.
	 */
	private StatusReceiver statusReceiver;
	private SstpProfile profile;
	/**
	 * Backing list of logAdapter, changed in place; the adapter shows the changes only after
	 * notifyDataSetChanged.
	 */
	private List logLines;
	private ListView logView;
	/**
	 * Package-private so the notifier runnables can reach it.
	 */
	ArrayAdapter logAdapter;
	/**
	 * Kept open between calls so each read resumes after the last line consumed; null means the
	 * next read reopens the file from its start.
	 */
	private BufferedReader logReader;

	/**
	 * Copies the profile's log file byte for byte to path, in 1 KB chunks. Any exception ends the
	 * copy; whichever streams were opened are closed quietly, and the caller is not told.
	 */
	private void copyLogTo(String path) {
		InputStream is = null;
		OutputStream os = null;
		try {
			// The profile must be set here, since the source path is built from its UUID.
			String src = AppPrefs.logFilePath(getActivity(),profile.getUuid(), ".log");
			is = new FileInputStream(src);
			os = new FileOutputStream(path);
			byte[] buf = new byte[1024];
			int len;
			while ((len = is.read(buf)) != -1) {
				os.write(buf, 0, len);
			}
			os.flush();
			os.close();
			is.close();
		} catch (Exception e) {
			try {
				if (os != null) {
					os.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Appends each line now readable past the reader's position, trimmed, and drops the oldest
	 * entry whenever the list exceeds 100. For example, with 100 lines held and 3 new ones, each
	 * add makes 101 entries and removes index 0, which leaves the newest 100. Exceptions, such as
	 * a missing file or a null profile, are swallowed and leave the list as it was.
	 */
	private void readLogLines() {
		try {
			boolean changed = false;
			if (logReader == null) {

				logReader = new BufferedReader(new FileReader(
						AppPrefs.logFilePath(getActivity(),profile.getUuid(), ".log")));
			}
			for (;;) {
				String line = logReader.readLine();
				// readLine returns null at the file's current end; the reader stays open, so lines
				// written later are picked up by the next call.
				if (line == null) {
					break;
				}
				changed = true;
				line = line.trim();
				logLines.add(line);
				// keep only the most recent 100 lines
				if (logLines.size() > 100) {
					logLines.remove(0);
				}
			}
			// The adapter is notified only when at least one line was read, and the notice is
			// posted so it runs on the UI thread.
			if (changed) {
				logView.post(new LogAppendNotifier(this));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Drops the reader so the next read starts at the top of the file, empties the shared list and
	 * posts an adapter refresh.
	 */
	private void resetLog() {
		if (logReader != null) {
			try {
				logReader.close();
			} catch (Exception e) {
			}
		}
		logReader = null;
		logLines.clear();
	    logView.post(new LogClearedNotifier(this));
	}

	/**
	 * The result arrives in onAppDialogResult, which matches the request id passed here.
	 */
	private void showSendToDialog() {
		SendToDialogFragment dlg = SendToDialogFragment.newInstance(getId(), 7, getString(R.string.send_to),
				"text/plain");
		dlg.show(getFragmentManager(), "SendToDialogFragment");
	}

	// StatusListener implementation
	@Override
	public void onCountersChanged() {
		// Counter broadcasts read lines only when SSTPVPNService.isActiveProfile accepts this
		// profile.
		if (SSTPVPNService.isActiveProfile(profile)) {
			readLogLines();
		}
	}

	@Override
	public void onStatusChanged(int status) {
		// Status changes read lines whichever profile the service reports.
		readLogLines();
	}

	// AppDialogListener implementation
	@Override
	public void onAppDialogResult(int fragmentId, int requestId, String packageName, String className,
			Object tag) {
		// 7 is the request id given to the dialog in showSendToDialog.
		if (requestId == 7) {
			try {
				String filename = profile.getName() + ".log";
				File dir = new File(getActivity().getCacheDir(), "logs");
				dir.mkdirs();
				// Emptying the directory first leaves only this export in it.
				AppPrefs.clearDirectory(dir);
				String path = new File(dir, filename).getAbsolutePath();
				copyLogTo(path);
				// The URI path logs/filename mirrors where the copy was written under the cache
				// directory.
				Uri uri = new Uri.Builder().scheme("content")
						.authority(getActivity().getPackageName() + ".fileprovider")
						.appendPath("logs").appendPath(filename).build();
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setClassName(packageName, className);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				// Lets the chosen app read the content URI.
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// The theme extra is added only when the target is the app's own
				// SendToSdCardActivity.
				if (SendToSdCardActivity.class.getName().equals(className)) {
					intent.putExtra("theme", AppPrefs.getTheme(getActivity()));
				}
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(getActivity(), R.string.error_cannot_start_activity,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	// ConfigurationReceiver implementation
	@Override
	public void setConfiguration(SstpProfile profile) {
		// Reference comparison: a different object resets the list and reader, and the same object
		// keeps reading from the current position.
		if (this.profile != profile) {
			resetLog();
		}
		this.profile = profile;
		if (this.profile == null) {
			if (statusReceiver != null) {
				LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
						statusReceiver);
				statusReceiver = null;
			}
		} else {
			if (statusReceiver == null) {
				statusReceiver = new StatusReceiver(this);
				IntentFilter filter = new IntentFilter();
				filter.addAction("it.valrevan.sstpvpnclient.SSTPVPNService.status");
				filter.addAction("it.valrevan.sstpvpnclient.SSTPVPNService.counters");
				LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
						statusReceiver, filter);
			}
		}
		// Reads at once so the log appears without waiting for a broadcast.
		readLogLines();
	}

	public void clearLog() {
		resetLog();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The export menu appears only while a profile is set.
		if (profile != null) {
			inflater.inflate(R.menu.vpn_log, menu);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.vpn_log, container, false);
		logView = (ListView) rootView.findViewById(R.id.log);
		logLines = new ArrayList();
		logAdapter = new ArrayAdapter(getActivity(),
				  R.layout.log_list_item, R.id.message, logLines);
		logView.setAdapter(logAdapter);
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.export_log:
			showSendToDialog();
			handled = true;
			break;
		}
		return handled;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// After a stop, the reader is null, so the next setConfiguration reopens the file from the
		// start, even for the same profile.
		resetLog();
		if (statusReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
					statusReceiver);
			statusReceiver = null;
		}
	}
}
