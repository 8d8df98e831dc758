// Stand-in for the host platform's event in which operation plug-ins add their validators.
package kd.bos.entity.plugin;

import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {

    private final List<AbstractValidator> validators;

    public AddValidatorsEventArgs(List<AbstractValidator> validators) {
        this.validators = validators;
    }

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }

    /** Every validator of the operation so far. */
    public List<AbstractValidator> getValidators() {
        return validators;
    }
}
