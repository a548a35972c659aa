/*
 * Measures elapsed milliseconds on its own thread, which loops recomputing countTime as now minus
 * start minus total paused time until stop is set. pause records the moment and makes the loop
 * wait on the monitor. resume wakes it and adds the paused span to pauseDiffTime. Calls go start,
 * then any pause/resume pairs, then stop.
 */
package solrerel.tsumego.common;

public class CountUpTimer implements Runnable {
	
	private Thread thead  = new Thread(this);
	private volatile boolean isStop = false;
	private volatile boolean isWait = false;
	
	private long beginTime     = 0;
	private long pauseTime     = 0;
	private long unpauseTime   = 0;
	private long pauseDiffTime = 0;
	private long countTime     = 0;

	public boolean isRunning() {
		return thead.isAlive();
	}

	public boolean isPaused() {
		return isWait;
	}
	
	public long getCountTime(){
		synchronized(this){
			return countTime;
		}
	}
	
	public long getCountTimeSec(){
		synchronized(this){
			return countTime/1000;
		}
	}
	
	public long getCountTimeMin(){
		return countTime/1000/60;
	}
	
	public void start() {
        if (!isStop){
        	beginTime  = System.currentTimeMillis();
        	thead.start();
        }
	}
	
	public void pause() {
		synchronized(this){
			if (!isWait) pauseTime = System.currentTimeMillis();
			isWait = true;
		}
	}

	public void resume(){
		synchronized(this){
			notify();
			isWait       = false;
			unpauseTime  = System.currentTimeMillis();
			pauseDiffTime += unpauseTime - pauseTime;
		}
	}

	public void stop() {
		// Waking a paused thread first lets the loop see isStop and exit.
		if (isWait) resume();
		isStop = true;
	}

	@Override
	public void run() {
		while(!isStop){
			long currentTime = System.currentTimeMillis();
			countTime = (currentTime - beginTime - pauseDiffTime);
			// Caps the count at 59,990,000 ms, so getCountTimeMin tops out at 999.
			if (countTime > 59990000L) countTime = 59990000L;
			if (isWait){
				synchronized(this){
					try {
						// Rechecked under the lock because resume may have run after the outer
						// check; waiting then would have no notify to wake it.
						if (isWait) wait();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} // END OF sync
			}
		} // END OF while

		synchronized(this){
			thead.interrupt();
		} // END OF sync
	}
}
