// Stand-in for the platform's text field (kd.bos); clicks on it and on its button reach the click listeners.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class TextEdit extends Control {
}
