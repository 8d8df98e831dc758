// Stand-in for the host platform's bill status field.
package kd.bos.entity.property;

public class BillStatusProp extends TextProp {
}
