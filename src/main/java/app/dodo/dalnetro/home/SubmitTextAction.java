/*
 * Reads the String currently held in text and passes it to onSubmit.h when invoked, then returns
 * R2.p_2.a; both kind values do exactly the same.
 */
package app.dodo.dalnetro.home;

public final class SubmitTextAction implements c3.a_2 {
    public final int kind;
    public final c3.c_2 onSubmit;
    public final androidx.compose.runtime.n0_2 text;

    public SubmitTextAction(c3.c_2 onSubmit, androidx.compose.runtime.n0_2 text, int kind) {
        this.kind = kind;
        this.onSubmit = onSubmit;
        this.text = text;
    }

    @Override
    public final Object a() {
        switch (this.kind) {
            case 0: {
                // The value is read when the action runs, not at construction, so the latest text
                // is submitted; a non-String value would fail this cast.
                String value = (String) this.text.getValue();
                this.onSubmit.h(value);
                break;
            }
            default: {
                String value = (String) this.text.getValue();
                this.onSubmit.h(value);
                break;
            }
        }
        return R2.p_2.a;
    }
}
