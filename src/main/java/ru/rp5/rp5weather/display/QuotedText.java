package ru.rp5.rp5weather.display;

public class QuotedText {
    
	// if the quote starts at startIndex, find the length of the quoted text
    // including the quotes
    private static int skipQuoted(CharSequence text, int startIndex, int endIndex)
    {
        // A doubled quote right at the start is an escaped literal quote, so exactly two
        // characters are skipped.
        if (startIndex + 1 < endIndex && text.charAt(startIndex + 1) == '\'') {
            return 2;
        }
        // Count starts at 1 to include the opening quote.
        int count = 1;
        int i = startIndex + 1;
        while (i < endIndex) {
            char c = text.charAt(i);
            if (c == '\'') {
                count++;
                // Inside a quoted run a doubled quote is an escaped quote and the run continues;
                // both characters are counted and skipped.
                if (i + 1 < endIndex && text.charAt(i + 1) == '\'') {
                    i += 2;
                    count++;
                } else {
                    // The returned length includes the closing quote, so 'ab' gives 4.
                    return count;
                }
            }
            else {
                i++;
                count++;
            }
        }
        // An unterminated quote consumes the rest of the text up to endIndex.
        return count;
    }
    
    /**
     * Determine if the text contains 's' that is not within quotes.
     */
    public static boolean containsUnquotedS(CharSequence text)
    {
    	// Null text gives false rather than an exception.
    	return text == null ? false : containsUnquoted(text, 's');
    }
    
    // Determine if the text contains the target character that is not within quotes.
    public static boolean containsUnquoted(CharSequence text, char target)
    {
        if (text == null) {
            return false;
        }

        int textLength = text.length();
        int textIndex = 0;
        
        while (textIndex < textLength) {
            char c = text.charAt(textIndex);
            if (c == '\'') {
                // skipQuoted always returns at least 1 when text[textIndex] is a quote, so the
                // loop always advances.
                textIndex += skipQuoted(text, textIndex, textLength);
            }
            else if (c == target) {
                return true;
            }
            else {
                textIndex++;
            }
        }
        return false;
    }
}
