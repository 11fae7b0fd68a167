// Part of the host platform stand-in: a control that answers runner commands (a user's action on it).
package kd.bos.stub;

import java.util.List;

public interface Commandable {
    void command(String cmd, List<String> args);
}
