// Stand-in for the host platform's modification date field.
package kd.bos.entity.property;

public class ModifyDateProp extends DateTimeProp {
}
