/*
 * Runnable that refreshes the log list's adapter once new lines are appended; LogFragment posts it
 * to the list view so it runs on the UI thread.
 */
package it.valrevan.sstpvpnclient;

class LogAppendNotifier implements Runnable {

    final LogFragment fragment;
    
    LogAppendNotifier(LogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.logAdapter.notifyDataSetChanged();
    }
};
