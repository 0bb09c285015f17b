/*
 * Builds a display name by joining parts in order: nested names, Property and LiveProperty
 * objects, and any other object via toString. The constructor hooks a shared MyListenerImpl to
 * each watchable part; when a part changes, that listener clears both cached names and tells this
 * object's own listeners. Names are built lazily and cached until the next change. Instances are
 * reference-counted: clone adds a holder, and the last dispose unhooks every part and disposes the
 * nested name parts, so the compound owns one reference to each of them.
 */
package com.lanvofen.jmaf;

import com.lanvofen.jmaf.property.Property;
import com.lanvofen.jmaf.property.PropertyListener;
import com.lanvofen.jmaf.util.CompositeStatus;
import com.lanvofen.util.DbgDisposable;
import com.lanvofen.util.DbgLeakHook;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.beans.LiveProperty;
import com.lanvofen.util.beans.LivePropertyListener;

public class CompoundErgonomicName
	extends
		  CompositeStatus
	implements 
		  ErgonomicName
		, DbgDisposable
{
	/**
	 * parts is kept, not copied; ErgonomicName parts also feed their status into this
	 * CompositeStatus.
	 */
	public CompoundErgonomicName(Object[] parts)
    {
		this.parts = parts;

		for (int i = 0; i < parts.length; i++) {
			Object part = parts[i];
            if (part instanceof ErgonomicName) {
            	ErgonomicName ergName = (ErgonomicName) part;
				ergName.addErgonomicNameListener(listener);
				ergName.addStatusListener(this);
			} else if (part instanceof Property) {
            	Property prop = (Property) part;
            	prop.addListener(listener);
			} else if (part instanceof LiveProperty) {
            	LiveProperty liveProp = (LiveProperty) part;
            	liveProp.addListener(listener);
			}
		}
	}

	/**
	 * Built once, then reused until a part change clears the cache; a null element in parts would
	 * throw here.
	 */
	public String getShortName()
    {
    	if (shortName == null) {
			StringBuffer buf = new StringBuffer(30);

			for (int i = 0; i < parts.length; i++) {
				Object part = parts[i];
				if (part instanceof ErgonomicName) {
					buf.append(((ErgonomicName)part).getShortName());
				} else if (part instanceof LiveProperty) {
					LiveProperty liveProp = (LiveProperty) part;
					Object val = liveProp.get();

					// suppress ".0" for doubles representing integers
					if (val instanceof Double) {
						double doubleVal = ((Double) val).doubleValue();
						// 3.0 becomes Integer 3 and prints "3", while 2.5 keeps "2.5"; values
						// beyond int range fail the test, since the cast saturates.
						if (doubleVal == (int) doubleVal) {
							val = new Integer((int) doubleVal);
						}
					}

					buf.append(val);
				} else {
					// Plain objects such as a "." separator and Property parts contribute their
					// toString text.
					buf.append(part.toString());
				}
			}

			shortName = buf.toString();
		}

    	return shortName;
    }

	/**
	 * Unlike the short name, Double values print as-is, so 3.0 stays "3.0".
	 */
	public String getLongName()
    {
    	if (longName == null) {
			StringBuffer buf = new StringBuffer(30);

			for (int i = 0; i < parts.length; i++) {
				Object part = parts[i];
                if (part instanceof ErgonomicName) {
					buf.append(((ErgonomicName)part).getLongName());
				} else if (part instanceof LiveProperty) {
					buf.append(((LiveProperty) part).get());
				} else {
					buf.append(part.toString());
				}
			}

			longName = buf.toString();
		}

		return longName;
    }

	public void addErgonomicNameListener(ErgonomicNameListener l)
    {
		if (Debug.assertsEnabled)
			Debug.assertTrue(l != null);
		listeners.addItem(l);
	}

	public void removeErgonomicNameListener(ErgonomicNameListener l)
    {
		if (Debug.assertsEnabled) {
			Debug.assertTrue(l != null);
			Debug.assertTrue(listeners.hasItem(l));
		}

		listeners.removeItem(l);
	}

	/**
	 * Returns this same object, not a copy; each clone needs a matching dispose.
	 */
	public Object clone()
    {
        if (Debug.assertsEnabled)
            Debug.assertTrue(refCount > 0);

        if (Debug.leakTrackingEnabled)
            leakHook.addCheckpoint();

		++refCount;
        return this;
    }

	/**
	 * Only the call that brings the count to 0 releases anything, and by then all listeners should
	 * have been removed.
	 */
	public void dispose()
    {
        if (Debug.assertsEnabled)
            Debug.assertTrue(refCount > 0);

        if (Debug.leakTrackingEnabled)
            leakHook.addCheckpoint();

        --refCount;

        if (refCount == 0)
        {
            if (Debug.assertsEnabled)
                Debug.assertTrue(listeners.isEmpty());

        	shortName = null;
			longName = null;
			listeners = null;

			// Property and LiveProperty parts are only unhooked, not disposed, because the
			// compound does not hold a reference count on them.
			for (int i = 0; i < parts.length; i++) {
				Object part = parts[i];

                if (part instanceof ErgonomicName) {
                    ErgonomicName ergName = (ErgonomicName) part;
					ergName.removeErgonomicNameListener(listener);
					ergName.removeStatusListener(this);
					ergName.dispose();
				} else if (part instanceof Property) {
                	Property prop = (Property) part;
                	prop.removeListener(listener);
				} else if (part instanceof LiveProperty) {
                	LiveProperty liveProp = (LiveProperty) part;
                	liveProp.removeListener(listener);
				}
			}
        }
	}

    public final boolean isDisposed()
    {
        return (refCount == 0) ? true : false;
    }

	/**
	 * Cached names and listeners are reached directly by MyListenerImpl, which clears and notifies
	 * through them.
	 */
	String shortName;
	String longName;
	FastVector listeners = new FastVector();
	private int refCount = 1;
    private DbgLeakHook leakHook = DbgLeakHook.create(this);
	private Object [] parts;
	private MyListenerImpl listener = new MyListenerImpl(this);

	/**
	 * One object serves all three listener interfaces, so the same reference is added to and
	 * removed from every kind of part; each callback does the same work.
	 */
	static final class MyListenerImpl
        implements
            ErgonomicNameListener
            , PropertyListener
            , LivePropertyListener
    {
    	MyListenerImpl(CompoundErgonomicName owner) { this.owner = owner; }

    	public final void onErgonomicNameChanged(ErgonomicName n)
        {
        	owner.shortName = null;
			owner.longName = null;

			// Caches are cleared before notifying, so a listener that reads the names gets them
			// rebuilt from the parts' current state.
			for (int i = 0, length = owner.listeners.count(); i < length; i++) {
				ErgonomicNameListener l = (ErgonomicNameListener) owner.listeners.get(i);
				l.onErgonomicNameChanged(owner);
        	}
        }

		public final void onChanged()  // for com.lanvofen.jmaf.property.Property
        {
        	owner.shortName = null;
			owner.longName = null;

			for (int i = 0, length = owner.listeners.count(); i < length; i++) {
				ErgonomicNameListener l = (ErgonomicNameListener) owner.listeners.get(i);
				l.onErgonomicNameChanged(owner);
        	}
        }

        public final void onPropertyChanged(LiveProperty property)
        {
        	owner.shortName = null;
			owner.longName = null;

			for (int i = 0, length = owner.listeners.count(); i < length; i++) {
				ErgonomicNameListener l = (ErgonomicNameListener) owner.listeners.get(i);
				l.onErgonomicNameChanged(owner);
        	}
        }

		private CompoundErgonomicName owner;
	}
}
