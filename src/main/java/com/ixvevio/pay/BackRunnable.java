package com.ixvevio.pay;

/**
 * Posted when the pay page calls js2java.back(): closes the pay screen.
 */
class BackRunnable implements Runnable {
    private final XMXPayActivity activity;

    BackRunnable(XMXPayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Holds the activity only to finish it when run.
        activity.finish();
    }
}
