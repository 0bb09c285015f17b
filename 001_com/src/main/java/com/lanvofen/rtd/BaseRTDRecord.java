/*
 * Publishes changes to one ActiveRecord's fields through the RTD server. AddLink maps a field to a
 * link info that carries a publishing type and a list of Integer handles. When the record reports
 * changed fields, onFieldsChanged looks up each field's link, reads the value in the form its
 * publishing type selects, and sends it to every handle through JavaRTDServer's notify methods; a
 * field with no usable value is sent as empty. A name change reaches the same path as a change to
 * the ERGONOMIC_NAME field alone. The instance is shared by reference counting: clone adds a
 * holder, and dispose releases the record and listeners only when the last holder lets go.
 */
package com.lanvofen.rtd;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.ErgonomicNameListener;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.baml.common.TradeIndicators;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordListener;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.tuple.StandardAdditionalyProvidedActiveField;
import com.lanvofen.jmaf.tuple.StatusFlags;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.livecharts.applets.ActiveFieldFormatter;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.Disposable;

import java.util.Hashtable;

public class BaseRTDRecord implements ErgonomicNameListener, ActiveRecordListener, Disposable {
    private static final Logger logger = Logger.getLogger(BaseRTDRecord.class);

    /**
     * The record whose field changes drive publishing; this class reads and disposes it but does
     * not assign it, so it must be set before dispose or a field change reaches it.
     */
    protected ActiveRecord record;
    /**
     * Optional; when it is null or its status is not 0, the name field publishes fallbackName
     * instead.
     */
    protected ErgonomicName ergonomicName;
    protected String fallbackName;

    /**
     * Starts at 1 for the creator; clone adds one holder and dispose removes one.
     */
    protected int refCount = 1;
    protected JavaRTDServer server;
    // Map<ActiveField, JmafRTDLinkInfo>
    protected Hashtable links = new Hashtable<ActiveField, JmafRTDDataSource.JmafRTDLinkInfo>();

    public BaseRTDRecord(JavaRTDServer server, String fallbackName) {
        this.server = server;

        this.fallbackName = fallbackName;
    }

    public ActiveRecord getRecord() {
        return record;
    }

    /**
     * Shares this instance instead of copying it, so each caller gets the same object and must
     * call dispose once for it.
     */
    public Object clone() {
        refCount++ ;
        return this;
    }

    /**
     * Releases one reference; the record and name are only torn down when the count reaches
     * exactly zero, and later calls drive it negative and do nothing more.
     */
    public void dispose() {
        refCount-- ;

        if (refCount == 0) {
            record.removeActiveRecordListener(this);
            record.dispose();

            if (ergonomicName != null) {
                ergonomicName.removeErgonomicNameListener(this);
                ergonomicName.dispose();
            }

            links.clear();
        }
    }

    /**
     * Reports a name change as a one-element batch holding only ERGONOMIC_NAME, which is the case
     * that type 5 publishes.
     */
    public void onErgonomicNameChanged(ErgonomicName ergonomicName) {
        onFieldsChanged(record, new ActiveField[] {StandardActiveFields.ERGONOMIC_NAME});
    }

    public void AddLink(ActiveField activeField, JmafRTDDataSource.JmafRTDLinkInfo linkInfo) {
        links.put(activeField, linkInfo);
    }

    public void RemoveLink(ActiveField activeField) {
        links.remove(activeField);
    }

    public void onFieldsChanged(ActiveRecord record, ActiveField[] fields) {
        // Computed once per batch; type 5 uses it to decide whether an ERGONOMIC_NAME entry in a
        // multi-field batch is published.
        boolean reservedMsgExists = ArrayUtil.contains(fields, StandardActiveFields.RESERVED_MESSAGE);
        for (int i = 0; i < fields.length; i++) {
            JmafRTDDataSource.JmafRTDLinkInfo lnkInfo;
            // Changed fields that have no link are ignored.
            if ((lnkInfo = (JmafRTDDataSource.JmafRTDLinkInfo) links.get(fields[i])) != null) {
                Object oval = null;
                int intVal;
                long longVal;
                double dblVal;
                boolean boolVal;

                // Each handle gets its own read and publish, so a field linked to three handles is
                // read three times.
                for (int handleIdx = 0; handleIdx < lnkInfo.getHandles().size(); ++handleIdx) {	// All listening dests (by handle)
                    switch(lnkInfo.getPublishingType()){
                        case 1: // integer
                            intVal = record.readIntField(fields[i]);
							// Values that Price.isDefined rejects are sent as empty cells rather
							// than as raw numbers.
							if (Price.isDefined(intVal)) {
								server.notifyRTDServerInt(((Integer)lnkInfo.getHandles().get(handleIdx)).intValue(), intVal);
							} else {
								server.notifyRTDServerEmpty(((Integer)lnkInfo.getHandles().get(handleIdx)).intValue());
							}
                            break;
                        case 2: // long
                            // Type 2 expects readField to return a Long; null means the field has
                            // no value.
                            if ((oval = record.readField(fields[i])) != null) {
                                 longVal = ((Long)oval).longValue();
                                 server.notifyRTDServerLong(((Integer)lnkInfo.getHandles().get(handleIdx)).intValue(), longVal);
                            } else {
                                server.notifyRTDServerEmpty(((Integer)lnkInfo.getHandles().get(handleIdx)).intValue());
                            }
                            break;
                        case 3: // double
						// Doubles and prices share one path; a value that fails Price.isValid is
						// sent as empty.
						case 4: // price
							dblVal = record.readDoubleField(fields[i]);
							if (Price.isValid(dblVal)) {
								server.notifyRTDServerDouble(((Integer)lnkInfo.getHandles().get(handleIdx)).intValue(), dblVal);
							} else {
								server.notifyRTDServerEmpty(((Integer)lnkInfo.getHandles().get(handleIdx)).intValue());
							}
                            break;
                        case 5: // short string, ergonomic name aware
                            boolean skipField = false;
                            if(fields[i] == StandardActiveFields.ERGONOMIC_NAME) {
                                // The name is published only when it is the sole changed field or
                                // the batch also holds RESERVED_MESSAGE. For example, a batch of
                                // one other field plus ERGONOMIC_NAME has length 2 and no
                                // RESERVED_MESSAGE, so the name is skipped; the one-element array
                                // from onErgonomicNameChanged has length 1, so it is sent.
                                if (!reservedMsgExists && (fields.length != 1)) {
                                    skipField = true;
                                } else {
                                    // Status 0 selects the short name; any other status, or no
                                    // name object at all, falls back to fallbackName.
                                    if ((ergonomicName != null) && (ergonomicName.getStatus() == 0)) {
                                        oval = ergonomicName.getShortName();
                                    } else {
                                        oval = fallbackName;
                                    }
                                }
                            } else {
                                oval = record.readField(fields[i]);
                            }

                            // A skipped name sends nothing, not even an empty value, so the handle
                            // keeps its last value.
                            if (skipField == false) {
                                if (oval != null) {
                                     server.notifyRTDServerShortString(((Integer)lnkInfo.getHandles().get(handleIdx)).intValue(), (String) oval);
                                } else {
                                    server.notifyRTDServerEmpty(((Integer)lnkInfo.getHandles().get(handleIdx)).intValue());
                                }
                            }

                            break;
                        case 6: // formatted string
                            // Records that carry a format definition are formatted by
                            // ActiveFieldFormatter; other records publish the toString of
                            // readField's result.
                            if(record instanceof LiveFormatDef){
                                oval = ActiveFieldFormatter.formatField(record, fields[i], ((LiveFormatDef)record).getFormatDefinition(), false);
                            } else {
                                oval = record.readField(fields[i]);
                            }
                            if (oval != null) {
                                server.notifyRTDServerString(((Integer)lnkInfo.getHandles().get(handleIdx)).intValue(), oval.toString());
                            } else {
                                server.notifyRTDServerEmpty(((Integer)lnkInfo.getHandles().get(handleIdx)).intValue());
                            }
                            break;
                        case 7: // short string
                            oval = record.readField(fields[i]);
                            if (oval != null) {
                                 server.notifyRTDServerShortString(((Integer)lnkInfo.getHandles().get(handleIdx)).intValue(), (String) oval);
                            } else {
                                server.notifyRTDServerEmpty(((Integer)lnkInfo.getHandles().get(handleIdx)).intValue());
                            }
                            break;
                        case 8: // boolean
                            oval = record.readField(fields[i]);
                            if (oval != null) {
                                 boolVal = ((Boolean)oval).booleanValue();
                                 server.notifyRTDServerBool(((Integer)lnkInfo.getHandles().get(handleIdx)).intValue(), boolVal);
                            } else {
                                server.notifyRTDServerEmpty(((Integer)lnkInfo.getHandles().get(handleIdx)).intValue());
                            }
                            break;
                        case 9: // Date and/or Time
                            DateTime dt;
                            // A null DateTime from the formatter is sent as empty.
                            if((dt = (DateTime)ActiveFieldFormatter.getDisplayDateTime(
                                    record, fields[i], 2, null)) != null){
                                // Zero times and years up to 1970 count as no value; a DateTime in
                                // 1970 is sent as empty, while one in 1971 is published.
                                if(!TradeIndicators.isZeroTime(dt) && dt.getYear() > 1970) {
                                    // The listed date fields and any
                                    // StandardAdditionalyProvidedActiveField are published as a
                                    // date; every other field is published as a time.
                                    if(fields[i] == StandardActiveFields.EXPIRATION_DATE ||
                                       fields[i] == StandardActiveFields.FIRST_NOTICE_DATE ||
                                       fields[i] == StandardActiveFields.LAST_TRADE_DATE ||
                                       fields[i] == StandardActiveFields.FIRST_TRADE_DATE ||
                                       fields[i] == StandardActiveFields.FIRST_DELIVERY_DATE ||
                                       fields[i] == StandardActiveFields.LAST_DELIVERY_DATE ||
                                       fields[i] == StandardActiveFields.SETTLEMENT_DATE ||
                                       fields[i] == StandardActiveFields.TRADE_DATE ||
                                       fields[i] == StandardActiveFields.VALUE_DATE ||
                                       (fields[i] instanceof StandardAdditionalyProvidedActiveField)){

                                       server.notifyRTDServerDate(((Integer)lnkInfo.getHandles().get(handleIdx)).intValue(), dt);
                                    } else {
                                        server.notifyRTDServerTime(((Integer)lnkInfo.getHandles().get(handleIdx)).intValue(), dt);
                                    }
               } else {
                                    server.notifyRTDServerEmpty(((Integer)lnkInfo.getHandles().get(handleIdx)).intValue());
                                }
                           } else {
                                server.notifyRTDServerEmpty(((Integer)lnkInfo.getHandles().get(handleIdx)).intValue());
                           }
                            break;
                        case 10: // status flags
                            oval = record.readField(fields[i]);
                            if (oval != null){
                                // Status flags are sent as their toString text.
                                server.notifyRTDServerShortString(((Integer)lnkInfo.getHandles().get(handleIdx)).intValue(), ((StatusFlags)oval).toString());
                           } else {
                                server.notifyRTDServerEmpty(((Integer)lnkInfo.getHandles().get(handleIdx)).intValue());
                            }
                            break;
                        default:
                            // An unknown publishing type is logged once per handle, and nothing is
                            // sent.
                            logger.warn("RTD: unknown field ptype: "+lnkInfo.getPublishingType());
                            break;
                    }
                }
            }
        }
    }
}
