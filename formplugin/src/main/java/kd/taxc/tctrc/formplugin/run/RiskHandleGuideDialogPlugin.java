/*
 * Shows a dialog listbox with two guide kinds, normal and risk, and swaps between two flex panels
 * to match the chosen kind. The chosen item id goes into the page cache under SELECTED_LISTBOX_ID,
 * the key inherited from AbstractHandleDialogPlugin, before refreshEntity runs. The listbox starts
 * on normal.
 */
package kd.taxc.tctrc.formplugin.run;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ListboxItem;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;

public class RiskHandleGuideDialogPlugin extends AbstractHandleDialogPlugin implements ListboxClickListener {

    /**
     * NORMAL serves three roles: the handle type, the default cached selection and the item that
     * shows flexpanelap11.
     */
    String LISTBOXAP = "listboxap",NORMAL = "normal",RISK = "risk";

    @Override
    protected String getHandleType() {
        return NORMAL;
    }

    @Override
    protected List<ListboxItem> initListBox(IFormView view){
        Listbox listboxap = view.getControl(LISTBOXAP);
        ArrayList<ListboxItem> items = new ArrayList<>();
        items.add(new ListboxItem(NORMAL, ResManager.loadKDString("正常指引", "RiskHandleGuideDialogPlugin_0", "taxc-tctrc-formplugin", new Object[0])));
        items.add(new ListboxItem(RISK,ResManager.loadKDString("风险指引", "RiskHandleGuideDialogPlugin_1", "taxc-tctrc-formplugin", new Object[0])));
        listboxap.addItems(items);
        // The normal panel is shown here so the opening view matches the NORMAL value seeded into
        // the cache just below.
        getView().setVisible(Boolean.TRUE,new String[]{"flexpanelap11"});
        getView().setVisible(Boolean.FALSE,new String[]{"flexpanelap111"});

        getPageCache().put(SELECTED_LISTBOX_ID,NORMAL);

        return items;

    }
    @Override
    public void listboxClick(ListboxEvent evt) {
        String itemId = evt.getItemId();
        // The item id is cached first, so refreshEntity runs only after the new selection is
        // stored; any id other than NORMAL falls to the risk-panel branch.
        getPageCache().put(SELECTED_LISTBOX_ID,itemId);
        if (NORMAL.equals(itemId)){
            getView().setVisible(Boolean.TRUE,new String[]{"flexpanelap11"});
            getView().setVisible(Boolean.FALSE,new String[]{"flexpanelap111"});
        }else {
            getView().setVisible(Boolean.FALSE,new String[]{"flexpanelap11"});
            getView().setVisible(Boolean.TRUE,new String[]{"flexpanelap111"});
        }
        refreshEntity();
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"suggestbutton","btnok","delete","vectorap11","vectorap_l11","vectorap12","vectorap_l12"});
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
        // The listbox click listener is what makes listboxClick fire.
        Listbox listbox = this.getControl(LISTBOXAP);
        listbox.addListboxClickListener(this);
    }

}
