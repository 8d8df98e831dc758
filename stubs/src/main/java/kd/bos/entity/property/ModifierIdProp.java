// Stand-in for the host platform's modifier field.
package kd.bos.entity.property;

public class ModifierIdProp extends UserProp {
}
