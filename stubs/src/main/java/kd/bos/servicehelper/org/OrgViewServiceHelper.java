// Stand-in for the host platform's org view service; the project only names the class (as the
// key of a data set query).
package kd.bos.servicehelper.org;

public class OrgViewServiceHelper {
}
