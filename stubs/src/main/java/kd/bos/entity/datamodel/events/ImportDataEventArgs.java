// Stand-in for the platform's import event (kd.bos).
package kd.bos.entity.datamodel.events;

public class ImportDataEventArgs {
}
