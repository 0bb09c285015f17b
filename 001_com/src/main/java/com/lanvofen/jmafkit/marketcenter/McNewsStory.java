package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.jmaf.news.NewsBody;
import com.lanvofen.jmaf.news.NewsField;
import com.lanvofen.jmaf.news.NewsStory;
import com.lanvofen.jmaf.news.NewsStoryObserver;
import com.lanvofen.jmaf.news.StandardNewsFields;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.IOHelpers;
import com.lanvofen.livecharts.newnews.NewsUtils;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.PackagedException;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Represents single news story.
 */
public final class McNewsStory extends CommunicationEventsAdapter implements NewsStory {
    /**
     * Session to which this news story belongs.
     */
    private McSession session;

    private Hashtable values = new Hashtable();
    /**
     * Actual story body
     */
    NewsBody body = new NewsBody();
    /**
     * Client id of the last body request.
     */
    int requestId;

    /**
     * True if story body was requested from this news story.
     */
    private boolean bodyRequested = false;

    /**
     * Simple inner counter for cloning / destruction
     */
    private int refCount=1;

    /**
     * List of news story observers.
     */
    private FastVector observers = new FastVector();

    /**
     * Creates new news story for given session.
     * @param session News story's session.
     */
    public McNewsStory(McSession session) {
        if (Debug.assertsEnabled) {
            Debug.requireTrue(session != null);
        }

        this.session = session;
    }

    /**
     * Rebuilds the fields from the state string produced by getId2. Keys missing from the string
     * leave the field unset, so getValue returns null for it.
     */
    public McNewsStory(McSession session, String id2) {
        this(session);

        LCSessionProperties props = new LCSessionProperties(id2);

        if(props.containsKey(StandardNewsFields.headlineField.getName()))
            setField(StandardNewsFields.headlineField, props.getProperty(StandardNewsFields.headlineField.getName()));

        if(props.containsKey(StandardNewsFields.timeField.getName()))
            setField(StandardNewsFields.timeField, props.getDateTime(StandardNewsFields.timeField.getName(), new DateTime()));

        if(props.containsKey(StandardNewsFields.serviceField.getName()))
            setField(StandardNewsFields.serviceField, props.getProperty(StandardNewsFields.serviceField.getName()));

        if(props.containsKey(StandardNewsFields.storyNumField.getName()))
            setField(StandardNewsFields.storyNumField, Long.valueOf(props.getLong(StandardNewsFields.storyNumField.getName(), -1L)));

        if(props.containsKey(StandardNewsFields.newsIdField.getName()))
            setField(StandardNewsFields.newsIdField, Long.valueOf(props.getLong(StandardNewsFields.newsIdField.getName(), -1L)));

        if(props.containsKey(StandardNewsFields.symbolsField.getName()))
            setField(StandardNewsFields.symbolsField, props.getProperty(StandardNewsFields.symbolsField.getName()));

        if(props.containsKey(StandardNewsFields.categoryField.getName()))
            setField(StandardNewsFields.categoryField, props.getProperty(StandardNewsFields.categoryField.getName()));
    }

    /**
     * Reads this news story from given stream.
     * @param dis  Data input stream.
     * @throws java.io.IOException
     */
    public final void readFrom(DataInputStream dis) throws IOException {
        //HEADLINE
        String headline = IOHelpers.readString(dis);
        //TIME
        DateTime time = IOHelpers.toDateTime(dis.readInt());
        //SERVICE
        String service = IOHelpers.readString(dis);
        //LOCATOR1
        int locator1 = dis.readInt();
        //LOCATOR2
        int locator2 = dis.readInt();
        //SYMBOLS
        String symbols = IOHelpers.readString(dis);
        //CATEGORY
        String category = IOHelpers.readString(dis);

        // Stream order is headline, time (an int converted by IOHelpers), service, locator1,
        // locator2, symbols, category. The story number keeps locator2 alone, while the news id
        // packs both locators.
        setField(StandardNewsFields.headlineField, headline);
        setField(StandardNewsFields.timeField, time);
        setField(StandardNewsFields.serviceField, service);
        setField(StandardNewsFields.storyNumField, new Long(locator2));
        setField(StandardNewsFields.newsIdField, new Long(makeId(locator1, locator2)));
        setField(StandardNewsFields.symbolsField, symbols);
        setField(StandardNewsFields.categoryField, category);
    }

    /**
     * Returns value of given field.
     * @param field  News field to get value for.
     * @return News field value.
     */
    public final Object getValue(NewsField field) {
        if (Debug.assertsEnabled) {
            Debug.requireTrue(field != null);
        }

        return values.get(field);
    }

    /**
     * Sets field value for this story.
     * @param field News field.
     * @param fieldValue New value of given field.
     * @pre field != null;
     * @pre field.getType() == fieldValue.getClass();
     */
    public final void setField(NewsField field, Object fieldValue) {
        if (Debug.assertsEnabled) {
            Debug.requireTrue(field != null);
            Debug.requireTrue(field.getType() == fieldValue.getClass());
        }

        // Every path that stores a headline goes through here, including readFrom and the id2
        // constructor, so stored headlines are already entity-decoded and a null headline becomes
        // "".
        if (field == StandardNewsFields.headlineField) {
            fieldValue = NewsUtils.decodeNumericEntities(CommonUtils.stringOrDefault(fieldValue, ""));
        }

        values.put(field, fieldValue);

    }

    /**
     * Returns news story body, either from cache or downloads it from server.
     * @return News Body or <code>null</code>.
     */
    public final NewsBody getBody() {
        // Re-requests whenever there is no body, or (while connected) its text is missing or it is
        // marked unavailable. Every qualifying call sends a new packet with a fresh requestId, and
        // only the reply to the newest request is accepted by onNewsURL and
        // onNewsStoryNotAvailable.
        if ((body == null) || ((body.getText() == null || !body.isAvailable()) && session.isConnected())) {
            // The flag only stops the listener being registered twice. release relies on it to
            // know whether removeCommunicationListener is needed.
            if ( !bodyRequested ) {
                session.addCommunicationListener(this);
                bodyRequested = true;
            }

            // request the body
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            // prepare request packet
            byte[] packet;
            requestId = McSession.GetAndIncrementClientData();

            // Packet layout is 11 bytes: request type (1), requestId (4), locator1 written as a
            // short so only its low 16 bits are sent (2), locator2 (4).
            try {
                // news body request type
                dos.writeByte(63);

                dos.writeInt(requestId);

                // write locator1
                dos.writeShort(getLocator1());

                // write locator2
                dos.writeInt(getLocator2());
                dos.flush();

                packet = bos.toByteArray();
            } catch (Exception e) {
                throw new PackagedException(e);
            }

            // send the request
            session.sendPacket(packet);
        }

        // Returns at once with the current, possibly empty, body. The reply arrives later through
        // onNewsBody, onNewsURL or onNewsStoryNotAvailable, which replace the body and notify
        // observers.
        return body;
    }

    /**
     * Getter for property loaded.
     * @return Value of property loaded.
     */
    public final boolean isLoaded() {
        return body != null && body.getText() != null && body.isAvailable();
    }

    /**
     * This implementation is a bit simpler than totally correct one. It just compares headlines plus a couple of other fields' values
     * instead of all fields (including their locators).
     * @param o     Another object to compare this news story with.
     * @return <code>true</code> if another story is almost same object as this story.
     */
    @Override
    public final boolean equals(Object o) {
        if ( o == this )
            return true;
        if ( !(o instanceof NewsStory) )
            return false;

        String myHeadline = (String)getValue(StandardNewsFields.headlineField);
        String anotherHeadline = (String)((NewsStory)o).getValue(StandardNewsFields.headlineField);
        DateTime myTime = (DateTime)getValue(StandardNewsFields.timeField);
        DateTime anotherTime = (DateTime)((NewsStory)o).getValue(StandardNewsFields.timeField);

        // Services are trimmed and compared case-insensitively, so padded codes match. Times are
        // compared on day and month only, and both times must be non-null.
        String myService = (String)getValue(StandardNewsFields.serviceField);
        if (myService != null)
            myService = myService.trim();
        String anotherService = (String)((NewsStory)o).getValue(StandardNewsFields.serviceField);
        if (anotherService != null)
            anotherService = anotherService.trim();

        return myHeadline == anotherHeadline  || (myHeadline != null && myHeadline.equals(anotherHeadline))
            && (
                  myService == anotherService
               || (myService != null && myService.equalsIgnoreCase(anotherService))
               )
            && (myTime != null && anotherTime != null && (myTime.getDay() == anotherTime.getDay()) && (myTime.getMonth() == anotherTime.getMonth()));
    }

    /**
     * Clones this object (really increments only reference count).
     * @return Clone of this object.
     */
    @Override
    public final Object clone() {
         if (Debug.checksEnabled) {
             Debug.requireTrue( refCount > 0 );
         }

         // A clone is the same instance; each clone must be balanced by one release.
         refCount ++;

         return this;
     }

    public final String getId2() {
        LCSessionProperties props = new LCSessionProperties();

        Object value = getValue(StandardNewsFields.headlineField);
        if(value != null) {
            props.setProperty(StandardNewsFields.headlineField.getName(), (String)value);
        }

        value = getValue(StandardNewsFields.timeField);
        if(value != null) {
            props.setDateTime(StandardNewsFields.timeField.getName(), (DateTime)value);
        }

        value = getValue(StandardNewsFields.serviceField);
        if(value != null) {
            props.setProperty(StandardNewsFields.serviceField.getName(), (String)value);
        }

        value = getValue(StandardNewsFields.storyNumField);
        if(value != null) {
            props.setLong(StandardNewsFields.storyNumField.getName(), ((Long)value).longValue());
        }

        value = getValue(StandardNewsFields.newsIdField);
        if(value != null) {
            props.setLong(StandardNewsFields.newsIdField.getName(), ((Long)value).longValue());
        }

        value = getValue(StandardNewsFields.symbolsField);
        if(value != null) {
            props.setProperty(StandardNewsFields.symbolsField.getName(), (String)value);
        }

        value = getValue(StandardNewsFields.categoryField);
        if(value != null) {
            props.setProperty(StandardNewsFields.categoryField.getName(), (String)value);
        }

        return props.getPropertiesAsStateString();
    }

    /**
     * Frees this object (decrements reference count)
     */
    public final void release() {
         if (Debug.checksEnabled) {
             Debug.requireTrue( refCount > 0 );
         }

         refCount --;

         // At zero the values and body text are dropped, and the listener is removed only if
         // getBody registered it. After this, getId throws because newsIdField is gone.
         if ( refCount == 0 ) {
             values.clear();
             body.clearText();

             if ( bodyRequested )
                session.removeCommunicationListener(this);
         }
     }

    /**
     * Adds NewsStoryObserver to the list.
     * @param observer      Observer to add.
     * @pre observer != null
     */
    public final void addObserver(NewsStoryObserver observer) {
        if (Debug.assertsEnabled) {
            Debug.requireTrue(observer != null);
        }

        // Duplicates are ignored, so an observer is notified once per update however often it is
        // added.
        if (!observers.contains(observer))
            observers.addElement(observer);
    }

    /**
     * Removes given news story observer from this object.
     * @param observer      News story observer to remove.
     * @pre observer != null;
     * @pre observers.contains(observer);
     */
    public final void removeObserver(NewsStoryObserver observer) {
        if (Debug.assertsEnabled) {
            Debug.requireTrue(observer != null);
            Debug.requireTrue(observers.contains(observer));
        }

        observers.removeElement(observer);
    }

    void notifyObservers() {
        // Observers are called on the thread that delivered the update, which for URL bodies is
        // the loader thread.
        for ( int i = 0; i < observers.size(); i++ ) {
            NewsStoryObserver listener = ((NewsStoryObserver) observers.elementAt(i));
            listener.onStoryChanged(this);
        }
    }

    //------------------------------------------------------------------
    //-- STATIC HELPER METHODS FOR EASY LOCATORS MANIPULATION
    //------------------------------------------------------------------
    public static long makeId(int locator1, int locator2) {
        // Packs locator1 into the upper 32 bits and locator2 into the lower 32. For example,
        // makeId(1, 5) is 0x0000000100000005, which is 4294967301. getLocator1 and getLocator2
        // split it back into 1 and 5.
        long id =  locator1;

        //1. shift locator 1 to higher position
        id <<= 32;

        //2 extend locator 2 to long value
        long upperValue = locator2 & 0xFFFFFFFFL;

        //3. OR with locator2
        id |= upperValue;

        return id;
    }

    public final long getId() {
        // Requires newsIdField to be set. If it is absent, the cast yields null and unboxing
        // throws NullPointerException.
        return ((Long)getValue(StandardNewsFields.newsIdField)).longValue();
    }

    public final int getLocator1() {
        return (int) (getId() >>  32);
    }

    public final int getLocator2() {
        return (int) getId();
    }

    @Override
    public final void onNewsBody(long newsId, NewsBody body) {
        // Matches on the packed news id, not requestId, so a body for this story is accepted even
        // if it answers an earlier request.
        if (newsId == getId()) {
            this.body = body;

            notifyObservers();
        }
    }
    @Override
    public final void onNewsURL( final int id, final String url) {
        // The URL is loaded on a separate thread so the communication callback is not blocked. The
        // body swap and the observer notification then run on that thread.
        new Thread () {
            @Override
            public final void run () {
                if ( id == requestId ) {
                    NewsBody body = new NewsBody();
                    body.loadFromUrl(url);
                    McNewsStory.this.body = body;

                    McNewsStory.this.notifyObservers();
                }
            }
        }.start();
    }

    private int notAvailableCount = 0;

    @Override
    public final void onNewsStoryNotAvailable( int id, String errorText) {
        if ( id == requestId ) {
            NewsBody body = new NewsBody();

            // The counter is never reset. The first two replies mark the body not available, so
            // getBody keeps re-requesting while connected. From the third reply on, the message is
            // stored as the body text instead.
            notAvailableCount ++;

            if ( notAvailableCount >= 3 ) {
                body.setText("No news story available with this headline.");
            } else {
                body.setNotAvailable("No news story available with this headline.");
            }

            this.body = body;

            notifyObservers();
        }
    }
}
