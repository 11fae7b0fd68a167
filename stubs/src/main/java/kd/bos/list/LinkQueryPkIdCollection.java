// Stand-in for the host platform's primary keys a linked list shows (only those rows).
package kd.bos.list;

import java.util.ArrayList;

public class LinkQueryPkIdCollection extends ArrayList<Object> {
}
