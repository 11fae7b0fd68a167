// Stand-in for the host platform's user service handed to a filter builder (for user variables
// such as "current user" in a filter); the project only hands it over.
package kd.bos.servicehelper.user;

public class UserService {
}
