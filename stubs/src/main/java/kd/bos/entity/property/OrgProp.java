// Stand-in for the host platform's organization field.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
}
