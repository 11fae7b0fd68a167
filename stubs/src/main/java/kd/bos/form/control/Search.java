// Stand-in for the host platform's search box; the runner command "search KEY [TEXT...]" is the
// user typing the text and pressing enter.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.stub.Commandable;

public class Search extends Control implements Commandable {
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    public void search(String text) {
        state.put("text", text);
        SearchEnterEvent evt = new SearchEnterEvent(this, text);
        for (SearchEnterListener l : new ArrayList<>(enterListeners)) {
            l.search(evt);
        }
    }

    public void command(String cmd, List<String> args) {
        search(String.join(" ", args));
    }
}
