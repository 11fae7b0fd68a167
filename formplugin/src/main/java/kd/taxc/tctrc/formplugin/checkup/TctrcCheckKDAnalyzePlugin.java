/*
 * Form plugin with no members, so it adds no behaviour to its form.
 */
package kd.taxc.tctrc.formplugin.checkup;

import kd.bos.form.plugin.AbstractFormPlugin;

public class TctrcCheckKDAnalyzePlugin extends AbstractFormPlugin {
}
