/*
 * Answers metadata queries by mapping the query's filter to one of three fixed MetaData arrays
 * held by MetaDataReply. A shared reply object carries the matching array, and a filter that
 * matches none of them produces an ErrorMessageReply instead. A missing session is rejected before
 * the filter is looked at.
 */
package com.peltalor.tools.ws.services.metadata;

import com.peltalor.api.Session;
import com.peltalor.tools.ws.services.dataobjects.MetaData;
import com.peltalor.tools.ws.webserver.ErrorMessageReply;
import com.peltalor.tools.ws.webserver.XQuery;
import com.peltalor.tools.ws.webserver.XReply;
import com.peltalor.tools.ws.webserver.XSolver;

/**
 * This handles all the MetaDataQuery and generates MetaDataReply
 */
public class MetaDataSolver extends XSolver{
    
    /**
     * One reply object is shared by every instance and every call; each successful execute
     * overwrites its metaDataList and returns this same object.
     */
    private static MetaDataReply reply = new MetaDataReply();

    private Session session;
    
    public MetaDataSolver(Session session) {
        this.session = session;
    }

    public XReply execute(XQuery q) throws Exception {
        if(session==null) return new ErrorMessageReply("Could not find a valid session");
        MetaData[] list = getMetaDataList(( (MetaDataQuery)q).filter);
        if (list != null) {
            reply.metaDataList = list;
            return reply;
        } else {
            return new ErrorMessageReply("The filter specified is not supported.");
        }
    }

    public Class getHandledQueryClass() {
        return MetaDataQuery.class;
    }

    public Class[] getHandledReplyClasses() {
        return new Class[]{MetaDataReply.class};
    }

    /**
     * Matching ignores case, so "orderdata" selects the order list; a null or unknown filter fails
     * every equalsIgnoreCase and leaves the result null.
     */
    private MetaData[] getMetaDataList(String filter) {
        MetaData[] list = null;
        if ("OrderData".equalsIgnoreCase(filter)) {
            list = MetaDataReply.orderDataList;
        } else if ("PositionData".equalsIgnoreCase(filter)) {
            list = MetaDataReply.positionDataList;
        } else if ("PriceData".equalsIgnoreCase(filter)) {
            list = MetaDataReply.priceDataList;
        }
        return list;
    }
}
