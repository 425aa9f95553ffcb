/*
 * Runnable that refreshes the log list's adapter after the lines are cleared; LogFragment posts it
 * to the list view so it runs on the UI thread.
 */
package it.valrevan.sstpvpnclient;

class LogClearedNotifier implements Runnable {

    final LogFragment fragment;
    
    LogClearedNotifier(LogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.logAdapter.notifyDataSetChanged();
    }
};
