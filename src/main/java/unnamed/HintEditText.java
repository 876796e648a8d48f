/*
 * Text field that, when an input method connects without a hint, borrows the hint of the nearest
 * enclosing `TextInputLayout`, so full-screen extracted editing still shows a label.
 */
package unnamed;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class HintEditText extends AppCompatEditText {

  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    InputConnection connection = super.onCreateInputConnection(outAttrs);

    if (connection != null && outAttrs.hintText == null) {
      // If we don't have a hint and our parent is a TextInputLayout, use it's hint for the
      // EditorInfo. This allows us to display a hint in 'extracted mode'.
      ViewParent parent = getParent();
      // The walk stops at the first `TextInputLayout` ancestor. It also ends once a parent is not
      // a `View`, such as the view root, and then leaves `hintText` null.
      while (parent instanceof View) {
        if (parent instanceof TextInputLayout) {
          outAttrs.hintText = ((TextInputLayout) parent).getHint();
          break;
        }
        parent = parent.getParent();
      }
    }

    return connection;
  }

  protected HintEditText() {
    super(null, null);
  }

  public HintEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
