// Stand-in for the platform's form status (kd.bos).
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
