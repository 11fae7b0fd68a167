// Stand-in for the host platform's channel from a form's server side to its client page.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);
}
