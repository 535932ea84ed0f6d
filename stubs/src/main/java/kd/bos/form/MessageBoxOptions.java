// Stand-in for the platform's message box buttons (kd.bos).
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo
}
