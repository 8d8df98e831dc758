// Stand-in for the host platform's multi-language text field.
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
}
