// Stand-in for the host platform's compare type of a filter column: its id and name. The
// stand-in's ids: 67 =, 83 !=, 19 >, 36 >=, 21 <, 65 <=, 59 like, 17 in (the operator is what a
// filter row stores).
package kd.bos.entity.filter;

import java.util.Arrays;
import java.util.List;

public class CompareTypeDto {
    private static final List<String[]> TYPES = Arrays.asList(new String[] {"67", "=", "等于"},
            new String[] {"83", "!=", "不等于"}, new String[] {"19", ">", "大于"}, new String[] {"36", ">=", "大于或等于"},
            new String[] {"21", "<", "小于"}, new String[] {"65", "<=", "小于或等于"}, new String[] {"59", "like", "包含"},
            new String[] {"17", "in", "在其中"});
    private String id;
    private String name;

    public CompareTypeDto() {
    }

    public CompareTypeDto(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static CompareTypeDto of(String operator) {
        for (String[] t : TYPES) {
            if (t[1].equalsIgnoreCase(operator) || t[0].equals(operator)) {
                return new CompareTypeDto(t[0], t[2]);
            }
        }
        throw new IllegalArgumentException("unknown compare type " + operator);
    }

    /** The filter operator of this compare type (as QFilter takes it). */
    public String getOperator() {
        for (String[] t : TYPES) {
            if (t[0].equals(id)) {
                return t[1];
            }
        }
        return null;
    }

    public String getId() {
        return id;
    }

    public String toString() {
        return getOperator();
    }
}
