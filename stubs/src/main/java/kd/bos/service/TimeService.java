// Stand-in for the host platform's time service handed to a filter builder (for date variables
// such as "today" in a filter); the project only hands it over.
package kd.bos.service;

public class TimeService {
}
