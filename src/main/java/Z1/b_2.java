package Z1;

final class b_2 implements Runnable {
	
	private final Runnable d;
	
	public b_2(final Runnable delegate, final int priority) {
		this.d = delegate;
	}
	
	// Runs the task at the default thread priority
	@Override
	public final void run() {
        // This runs on the worker thread itself, so the priority applies before the task starts.
        android.os.Process.setThreadPriority(0);
        this.d.run();
	}

}
