package auth.utauthd;

import java.util.Vector;

final public class Fifo {
	
	private Vector fifo = new Vector();

	public Object get() {
		return get(0L);
	}

	/**
	 * A negative timeout means do not wait; zero waits with no limit. null when the timeout ends,
	 * or an interrupt comes, before an item.
	 */
	public Object get(long timeOutMillis) {
		long deadline = System.currentTimeMillis() + timeOutMillis;
		synchronized (fifo) {
			while (fifo.size() == 0) {
				long left = deadline - System.currentTimeMillis();
				if (timeOutMillis < 0 || (timeOutMillis > 0 && left <= 0)) {
					return null;
				}
				try {
					fifo.wait(timeOutMillis > 0 ? left : 0);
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
