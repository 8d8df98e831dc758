// Stand-in for the host platform's user field.
package kd.bos.entity.property;

public class UserProp extends BasedataProp {
}
