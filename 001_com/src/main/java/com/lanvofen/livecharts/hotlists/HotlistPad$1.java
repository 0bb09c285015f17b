package com.lanvofen.livecharts.hotlists;

import com.lanvofen.livecharts.common.LCTreeButton;
import com.lanvofen.livecharts.hotlists.data.HotList;

final class HotlistPad$1
        extends LCTreeButton {
    private HotlistPad hotlistPad;

    HotlistPad$1(HotlistPad pad) {
        this.hotlistPad = pad;
    }


    /**
     * A hotlist selection is stored as "datasetId,id". Any other value, such as a dataset node,
     * clears the key.
     */
    @Override
    public final void onValueSelected(Object obj) {
        if (obj instanceof HotList) {
            HotList hl = (HotList) obj;
            this.hotlistPad.selectedHotlistKey = hl.getDatasetId() + "," + hl.getId();
        } else {
            this.hotlistPad.selectedHotlistKey = null;
        }

        // selectedId goes back to -1 before the view is pointed at the active tree node and
        // refreshed.
        this.hotlistPad.selectedId = -1L;

        this.hotlistPad.hotlistView.setTreeNode(this.hotlistPad.hotlistTree.getActiveTreeNode());
        this.hotlistPad.refreshView(false);
    }

}
