/*
 * Hooks one shared ListDataListener onto the tradable list of every exchange that the session's
 * price source holds when the router is built. For each tradable later added to any of those
 * lists, it asks the SessionDataLoader for a contract date and broadcasts it to the client
 * connections. The exchange list is walked only at construction and at dispose, so an exchange
 * added afterwards is never watched; dispose removes the same listener instance from whichever
 * exchanges the list holds at that moment.
 */
package com.peltalor.stas.sessionServer;

import com.peltalor.api.Exchange;
import com.peltalor.api.Session;
import com.peltalor.api.Tradable;
import com.peltalor.stas.ClientConnection;
import com.peltalor.stas.STASContractDate;
import com.peltalor.util.Disposable;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Watches the API for new contracts and broadcasts a STASContractDate for each one.
 */
public class ContractRouter implements Disposable {

    private SessionDataLoader contractMapper;
    private Session session;
    /**
     * A single instance serves every exchange, so detachListeners can remove exactly what
     * attachListeners added.
     */
    private ContractRouter.ContractAddedListener contractAddedListener = new ContractRouter.ContractAddedListener();
    private ListModel exchanges;

    public ContractRouter(StasSessionServer sessionServer, SessionDataLoader download) {
        super();
        this.contractMapper = download;
        this.session = sessionServer.getSession();
        exchanges = session.getPriceSource().getExchanges();
        attachListeners();
    }

    private void attachListeners() {
        for (int exchangeIndex = 0; exchangeIndex < exchanges.getSize(); exchangeIndex++) {
            Exchange exchange = ((Exchange) exchanges.getElementAt(exchangeIndex));
            exchange.getTradables().addListDataListener(contractAddedListener);
        }
    }

    private void detachListeners() {
        for (int exchangeIndex = 0; exchangeIndex < exchanges.getSize(); exchangeIndex++) {
            Exchange exchange = ((Exchange) exchanges.getElementAt(exchangeIndex));
            exchange.getTradables().removeListDataListener(contractAddedListener);
        }
    }

    @Override
    public void dispose() {
        detachListeners();
    }

    private class ContractAddedListener implements ListDataListener {

        @Override
        public void contentsChanged(ListDataEvent e) {
        }

        @Override
        public void intervalAdded(ListDataEvent e) {
            ListModel list = (ListModel) e.getSource();
            // The event's index range is inclusive at both ends, so a single added tradable gives
            // index0 equal to index1.
            for (int instrumentIndex = e.getIndex0(); instrumentIndex <= e.getIndex1(); instrumentIndex++) {
                Tradable instrument = (Tradable) list.getElementAt(instrumentIndex);
                STASContractDate contractDate = contractMapper.buildContractDate(instrument);
                // Tradables for which the loader builds no contract date are skipped without a
                // broadcast.
                if (contractDate != null) {
                    ClientConnection.broadcast(contractDate, null);
                }
            }
        }

        @Override
        public void intervalRemoved(ListDataEvent e) {
        }
    }

}
