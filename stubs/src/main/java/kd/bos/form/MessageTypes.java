// Stand-in for the platform's message types (kd.bos).
package kd.bos.form;

public enum MessageTypes {
    Default
}
