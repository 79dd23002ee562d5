package auth.utauthd;

import java.util.Vector;

final public class Fifo {
	
	private Vector fifo = new Vector();

	public Object get() {
		return get(0L);
	}

	/**
	 * A negative timeout means do not wait; zero waits with no limit. A timed wait that expires
	 * loops and waits again, so only an interrupt ends it early with null.
	 */
	public Object get(long timeOutMillis) {
		synchronized (fifo) {
			while (fifo.size() == 0) {
				if (timeOutMillis < 0) {
					return null;
				}
				try {
					fifo.wait(timeOutMillis);
				} catch (InterruptedException e) {
					return null;
				}
			}
			Object obj = fifo.elementAt(0);
			fifo.removeElementAt(0);
			return obj;
		}
	}

	public void put(Object obj) {
		synchronized (fifo) {
			fifo.addElement(obj);
			fifo.notifyAll();
		}
	}
}
