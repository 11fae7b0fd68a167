// Stand-in for the host platform's chart positions (margins, labels).
package kd.bos.form.chart;

public enum Position {
    left, right, top, bottom, insideRight, insideBottom
}
