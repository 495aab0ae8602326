/*
 * Declares the single call that turns a status's permission to show on or off.
 */
package to.typing.ui.status;

public interface StatusReaderFragment {
    public void setStatusMayShow(boolean mayShow);
}
