// Stand-in for the host platform's column of a list: its key and the field it shows.
package kd.bos.list;

public interface IListColumn {
    String getKey();

    String getListFieldKey();
}
