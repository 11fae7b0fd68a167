// Stand-in for the host platform's formula editor helper: an expression field edited as text with
// a cursor (kept in the state of the field's control). An insert puts the text and a separating
// space at the cursor and moves the cursor behind them; a backspace removes the word before the
// cursor; no cursor set means the end of the text.
package kd.bos.designer.botp;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class FormulaEditHelper {
    private static final String CURSOR = "cursor";

    public static void insertExpression(IFormView view, String sourceKey, String fieldKey, String text) {
        String value = textOf(view, fieldKey);
        int cursor = cursorOf(view, fieldKey, value);
        String inserted = text + " ";
        view.getModel().setValue(fieldKey, value.substring(0, cursor) + inserted + value.substring(cursor));
        setCursorIndex(view, fieldKey, cursor + inserted.length());
    }

    public static void backSpaceExpression(IFormView view, String sourceKey, String fieldKey) {
        String value = textOf(view, fieldKey);
        int cursor = cursorOf(view, fieldKey, value);
        int end = cursor;
        while (end > 0 && value.charAt(end - 1) == ' ') {
            end--;
        }
        int start = value.lastIndexOf(' ', end - 1) + 1;
        view.getModel().setValue(fieldKey, value.substring(0, start) + value.substring(cursor));
        setCursorIndex(view, fieldKey, start);
    }

    public static void setCursorIndex(IFormView view, String fieldKey, int index) {
        view.<Control>getControl(fieldKey).getState().put(CURSOR, index);
    }

    private static String textOf(IFormView view, String fieldKey) {
        Object value = view.getModel().getValue(fieldKey);
        return value == null ? "" : String.valueOf(value);
    }

    private static int cursorOf(IFormView view, String fieldKey, String value) {
        Object cursor = view.<Control>getControl(fieldKey).getState().get(CURSOR);
        return cursor == null ? value.length() : Math.min((Integer) cursor, value.length());
    }
}
