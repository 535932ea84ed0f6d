// Stand-in for the platform's base-data and bill plug-in base (kd.bos).
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBasePlugIn extends AbstractFormPlugin {
}
