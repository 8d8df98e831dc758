// Stand-in for the host platform's creation date field.
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {
}
