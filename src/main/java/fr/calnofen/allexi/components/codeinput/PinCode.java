package fr.calnofen.allexi.components.codeinput;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Field of the SMS code: at most CODE_LENGTH digits.
 */
public class PinCode extends AppCompatEditText {
    public static final int CODE_LENGTH = 4;

    public PinCode(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This replaces any filters set from the XML attributes.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    /**
     * @return one slot per character of the code; the slots not typed yet are null.
     */
    public Character[] getCode() {
        Character[] code = new Character[CODE_LENGTH];
        CharSequence text = getText();
        // "12" gives ['1','2',null,null]; characters past CODE_LENGTH are ignored.
        for (int i = 0; text != null && i < text.length() && i < CODE_LENGTH; i++) {
            code[i] = text.charAt(i);
        }
        return code;
    }
}
