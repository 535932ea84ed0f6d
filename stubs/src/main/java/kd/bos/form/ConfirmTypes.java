// Stand-in for the platform's confirm types (kd.bos).
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
