/*
 * Runs a small script whose statements are stored as entries of a string map. execute reads a
 * comma-separated list of statement references from the entry at the configured key and runs each
 * non-STATEMENT one; executeStatement looks up EXPRESSION:n, passes it through
 * PlaceholderResolver.resolve with the current map, splits it on the delimiter and dispatches on
 * the first token. IF and RANDOM run their chosen statement as a nested call, while the other
 * opcodes write results back into the same map, so later statements see earlier writes.
 * extractValue and extractJsonValue serve EXTRACT.
 */
package welrenex;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdScriptRunner
{
    private static final Logger log;

    static
    {
        log = LoggerFactory.getLogger(AdScriptRunner.class);
    }

    /**
     * Key of the entry holding the comma-separated statement list that execute reads.
     */
    private final String expressionKey;
    /**
     * Copied at construction, so the caller's map is not changed; every statement reads and writes
     * this copy, and execute returns the copy itself, so a second execute call starts from the
     * values the first one left behind.
     */
    private final Map<String, String> values;
    /**
     * Passed to String.split, so it is a regular expression; a literal such as | or . must be
     * escaped to act as a plain separator.
     */
    private final String delimiter;

    public AdScriptRunner(final String key, final Map<String, String> values,
            final String delimiter)
    {

        this.delimiter = delimiter;
        this.values = new HashMap<String, String>(values);
        this.expressionKey = key;
    }

    /**
     * Hashes the default-charset bytes of input and renders each digest byte as two lowercase hex
     * digits; if the digest cannot be computed, the error is logged and an empty string is
     * returned.
     */
    private static String sha1Hex(final String input)
    {
        final StringBuffer sb = new StringBuffer();
        try
        {
            final MessageDigest md = MessageDigest.getInstance("SHA1");

            final byte[] digest = md.digest(input.getBytes());
            for (int i = 0; i < digest.length; i++)
            {
                // Adding 0x100 forces three hex digits before the first is dropped, which keeps
                // leading zeros: byte 0x0a gives 266, then "10a", then "0a".
                sb.append(Integer.toString((0xff & digest[i]) + 0x100, 16).substring(1));
            }
        }
        catch (final Exception ex)
        {
            log.error("sha1 hash failed: " + ex);
        }

        return sb.toString();
    }

    /**
     * Returns the part of a JSON path segment before the first '!': "type!video" gives "type", and
     * a segment without '!' is returned whole.
     */
    private static String getNameOf(final String[] split, final int position)
    {

        String thisSplit = split[position];
        if (!thisSplit.contains("!"))
        {
            return thisSplit;
        }

        thisSplit = thisSplit.split("!")[0];
        return thisSplit;
    }

    private void executeStatement(final Integer statementNumber,
            Map<String, String> assignedvalues)
    {

        final String expression = assignedvalues
                .get("EXPRESSION:" + statementNumber);
        // Resolution happens before splitting, so a substituted value that contains the delimiter
        // shifts every later token and changes which fields the opcode reads.
        final String parsedExpression = PlaceholderResolver.resolve(expression,
                assignedvalues);
        final String[] split = parsedExpression.split(delimiter);

        if (split.length >= 0)
        {
            // IF layout: token 1 is the condition, token 2 the statement run when it holds and
            // token 3 the one run otherwise; each target is the number after its first ':', as in
            // STATEMENT:4, and runs as a nested call before this one returns.
            if ("IF".equals(split[0]))
            {
                log.debug("split " + StringUtils.join(split, ","));

                // Operators are tested in this order because '>' and '<' occur inside '>=' and
                // '<='; testing '>' first would split "3>=2" into "3" and "=2". The relational
                // forms parse both sides as float, so a non-numeric side throws
                // NumberFormatException out of execute; "3.5>=2" holds and runs token 2.
                if (split[1].contains(">="))
                {
                    final String left = split[1].split(">=")[0];
                    final String right = split[1].split(">=")[1];

                    final Float newLeft = Float.parseFloat(left);
                    final Float newRight = Float.parseFloat(right);

                    if (newLeft >= newRight)
                    {
                        final Integer statementToExecute = Integer
                                .parseInt(split[2].split(":")[1]);
                        executeStatement(statementToExecute,
                                assignedvalues);
                    }
                    else
                    {
                        final Integer statementToExecute = Integer
                                .parseInt(split[3].split(":")[1]);
                        executeStatement(statementToExecute,
                                assignedvalues);
                    }
                }
                else if (split[1].contains("<="))
                {
                    final String left = split[1].split("<=")[0];
                    final String right = split[1].split("<=")[1];

                    final Float newLeft = Float.parseFloat(left);
                    final Float newRight = Float.parseFloat(right);

                    if (newLeft <= newRight)
                    {
                        final Integer statementToExecute = Integer
                                .parseInt(split[2].split(":")[1]);
                        executeStatement(statementToExecute,
                                assignedvalues);
                    }
                    else
                    {
                        final Integer statementToExecute = Integer
                                .parseInt(split[3].split(":")[1]);
                        executeStatement(statementToExecute,
                                assignedvalues);
                    }
                }
                else if (split[1].contains(">"))
                {
                    final String left = split[1].split(">")[0];
                    final String right = split[1].split(">")[1];

                    final Float newLeft = Float.parseFloat(left);
                    final Float newRight = Float.parseFloat(right);

                    if (newLeft > newRight)
                    {
                        final Integer statementToExecute = Integer
                                .parseInt(split[2].split(":")[1]);
                        executeStatement(statementToExecute,
                                assignedvalues);
                    }
                    else
                    {
                        final Integer statementToExecute = Integer
                                .parseInt(split[3].split(":")[1]);
                        executeStatement(statementToExecute,
                                assignedvalues);
                    }
                }
                else if (split[1].contains("<"))
                {
                    final String left = split[1].split("<")[0];
                    final String right = split[1].split("<")[1];

                    final Float newLeft = Float.parseFloat(left);
                    final Float newRight = Float.parseFloat(right);

                    if (newLeft < newRight)
                    {
                        final Integer statementToExecute = Integer
                                .parseInt(split[2].split(":")[1]);
                        executeStatement(statementToExecute,
                                assignedvalues);
                    }
                    else
                    {
                        final Integer statementToExecute = Integer
                                .parseInt(split[3].split(":")[1]);
                        executeStatement(statementToExecute,
                                assignedvalues);
                    }
                }
                else if (split[1].contains("=="))
                {
                    // The limit of -1 keeps an empty side, so "abc==" compares "abc" with ""
                    // instead of failing on a missing element.
                    final String leftSide = split[1].split("==", -1)[0];
                    final String rightSide = split[1].split("==", -1)[1];

                    // Accepts an optional sign and digits with at most one dot, requiring at least
                    // one digit, so "-1.5", ".5" and "7." count as numbers while "abc", "1e3" and
                    // "" do not.
                    final Pattern p = Pattern.compile("^[-+]?(?=\\.?[0-9])[0-9]*\\.?[0-9]*$");

                    final Matcher leftMatcher = p.matcher(leftSide);
                    final Matcher rightMatcher = p.matcher(rightSide);

                    // Sides are compared as floats only when both look numeric; otherwise the
                    // exact strings decide, so "01==1" holds but "1.0==one" does not.
                    if (!leftMatcher.find() || !rightMatcher.find())
                    {

                        if (leftSide.equals(rightSide))
                        {
                            final Integer statementToExecute = Integer
                                    .parseInt(split[2].split(":")[1]);
                            executeStatement(statementToExecute,
                                    assignedvalues);
                        }
                        else
                        {
                            final Integer statementToExecute = Integer
                                    .parseInt(split[3].split(":")[1]);
                            executeStatement(statementToExecute,
                                    assignedvalues);
                        }

                    }
                    else
                    {
                        // both sides are numbers
                        final float leftSideFloat = Float.parseFloat(leftSide);
                        final float rightSideFloat = Float.parseFloat(rightSide);
                        // Sides count as equal when either their float values or their texts
                        // match, so "1.0==1" runs token 2.
                        if (leftSideFloat != rightSideFloat
                                && !leftSide.equals(rightSide))
                        {
                            // leftside does NOT equal rightside

                            final Integer statementToExecute = Integer
                                    .parseInt(split[3].split(":")[1]);
                            executeStatement(statementToExecute,
                                    assignedvalues);
                        }
                        else
                        {
                            // leftside does equal rightside

                            final Integer statementToExecute = Integer
                                    .parseInt(split[2].split(":")[1]);
                            executeStatement(statementToExecute,
                                    assignedvalues);
                        }
                    }
                }
                else if (split[1].contains("!="))
                {
                    final String leftSide = split[1].split("!=", -1)[0];
                    final String rightSide = split[1].split("!=", -1)[1];

                    final Pattern p = Pattern.compile("^[-+]?(?=\\.?[0-9])[0-9]*\\.?[0-9]*$");

                    final Matcher leftMatcher = p.matcher(leftSide);
                    final Matcher rightMatcher = p.matcher(rightSide);

                    // Mirror of the == case with the targets swapped: differing sides run token 2
                    // and equal ones token 3, so "5!=5.0" runs token 3.
                    if (!leftMatcher.find() || !rightMatcher.find())
                    {
                        if (!leftSide.equals(rightSide))
                        {

                            final Integer statementToExecute = Integer
                                    .parseInt(split[2].split(":")[1]);
                            executeStatement(statementToExecute,
                                    assignedvalues);
                        }
                        else
                        {
                            final Integer statementToExecute = Integer
                                    .parseInt(split[3].split(":")[1]);
                            executeStatement(statementToExecute,
                                    assignedvalues);
                        }

                    }
                    else
                    {
                        // both sides are numbers
                        final float leftSideFloat = Float.parseFloat(leftSide);
                        final float rightSideFloat = Float.parseFloat(rightSide);
                        if (leftSideFloat == rightSideFloat
                                || leftSide.equals(rightSide))
                        {

                            final Integer statementToExecute = Integer
                                    .parseInt(split[3].split(":")[1]);
                            executeStatement(statementToExecute,
                                    assignedvalues);
                        }
                        else
                        {

                            final Integer statementToExecute = Integer
                                    .parseInt(split[2].split(":")[1]);
                            executeStatement(statementToExecute,
                                    assignedvalues);
                        }
                    }
                }

            }
            else if ("ASSIGN".equals(split[0]))
            {

                // Stores token 2 under the name in token 1 after resolving token 2 again against
                // the current map; a value containing STATEMENT: stores an empty string instead.
                final String whatToAssign = split[1];
                if (split[2].contains("STATEMENT:"))
                {
                    // the statement number is parsed but not executed
                    final Integer statementToAssign = Integer
                            .parseInt(split[2].split(":")[1]);
                    assignedvalues.put(whatToAssign, "");
                }
                else
                {
                    final String passedInValue = split[2];
                    final String passedInValueClean = PlaceholderResolver.resolve(
                            passedInValue, assignedvalues);
                    assignedvalues.put(whatToAssign, passedInValueClean);
                }
            }
            else if ("EXTRACT".equals(split[0]))
            {
                // EXTRACT reads ten tokens in fixed order: target name, regex, prefix regex,
                // postfix regex, source text, default value, value stored on any match, then the
                // prefix and postfix offsets as integers; fewer tokens throws
                // ArrayIndexOutOfBoundsException.
                final String whatToAssign = split[1];
                final String regex = split[2];
                final String prefixRegex = split[3];
                final String postfixRegex = split[4];
                final String entireString = split[5];
                final String defaultValue = split[6];
                final String defaultRegexValue = split[7];
                final int prefixOffSet = Integer.parseInt(split[8]);
                final int postfixOffSet = Integer.parseInt(split[9]);

                extractValue(whatToAssign, regex, prefixRegex, postfixRegex,
                        entireString, defaultValue, defaultRegexValue,
                        prefixOffSet, postfixOffSet, assignedvalues);
            }
            else if ("REPLACE".equals(split[0]))
            {
                // oldString is a regular expression and newString a replacement pattern, so '$'
                // and backslash in it are special; a target missing from the map makes replaceAll
                // throw NullPointerException.
                final String whatToReplace = split[1];
                final String oldString = split[2];
                final String newString = split[3];
                final String oldFullString = assignedvalues.get(whatToReplace);

                final String finalValue = oldFullString.replaceAll(oldString,
                        newString);
                assignedvalues.put(whatToReplace, finalValue);
            }
            else if ("RANDOM".equals(split[0]))
            {

                // (int)(n * random) falls evenly over 0 to n-1 and only 1 selects token 2: with n
                // = 4 token 2 runs about one time in four, with n = 2 half the time, and n = 1
                // always runs token 3.
                final int endNumber = Integer.parseInt(split[1]);
                final double result = endNumber * Math.random();
                final int finalResult = (int) result;

                if (finalResult == 1)
                {
                    final Integer statementToExecute = Integer
                            .parseInt(split[2].split(":")[1]);
                    executeStatement(statementToExecute,
                            assignedvalues);
                }
                else
                {
                    final Integer statementToExecute = Integer
                            .parseInt(split[3].split(":")[1]);
                    executeStatement(statementToExecute,
                            assignedvalues);
                }
            }
            else if ("RANDOM_VALUE".equals(split[0]))
            {
                // Stores a whole number from 0 to topInt - 1 as text; topInt 0 always gives "0".
                final int topInt = Integer.parseInt(split[1]);
                final String tokenString = split[2];

                final double result = Math.random();
                final int finalResult = (int) (topInt * result);
                assignedvalues.put(tokenString, String.valueOf(finalResult));
            }
            else if ("UNESCAPE".equals(split[0]))
            {
                // This opcode and the encode and decode opcodes below transform the named map
                // value in place and leave a missing key untouched.
                final String tokenString = split[1];
                String value = assignedvalues.get(tokenString);
                if (value != null)
                {
                    value = unescape(value);
                    assignedvalues.put(tokenString, value);
                }
            }
            else if ("ENCODE_64".equals(split[0]))
            {
                final String tokenString = split[1];
                String value = assignedvalues.get(tokenString);
                if (value != null)
                {
                    value = Base64Codec.encode(value);
                    assignedvalues.put(tokenString, value);
                }
            }
            else if ("DECODE_64".equals(split[0]))
            {
                final String tokenString = split[1];
                String value = assignedvalues.get(tokenString);
                if (value != null)
                {
                    value = Base64Codec.decode(value);
                    assignedvalues.put(tokenString, value);
                }
            }
            else if ("ENCODE_URL".equals(split[0]))
            {
                final String tokenString = split[1];
                String value = assignedvalues.get(tokenString);
                if (value != null)
                {
                    try
                    {
                        // UTF-8 is required on every Java platform, so the empty-string fallback
                        // is not reached in practice.
                        value = URLEncoder.encode(value, "UTF-8");
                    }
                    catch (final UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                        value = "";
                    }
                    assignedvalues.put(tokenString, value);
                }
            }
            else if ("DECODE_URL".equals(split[0]))
            {
                final String tokenString = split[1];
                String value = assignedvalues.get(tokenString);
                if (value != null)
                {
                    try
                    {
                        value = URLDecoder.decode(value, "UTF-8");
                    }
                    catch (final UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                        value = "";
                    }
                    assignedvalues.put(tokenString, value);
                }
            }
            else if ("SHA1_HASH".equals(split[0]))
            {
                // Unlike the opcodes above, SHA1_HASH hashes token 2 itself, after resolution,
                // rather than a map value looked up by name.
                final String tokenString = split[1];
                final String value = split[2];
                assignedvalues.put(tokenString, sha1Hex(value));
            }
            else if ("XOR".equals(split[0]))
            {
                // Token 2 is the key and token 3 the data; the XORed bytes become a String in the
                // default charset with no further encoding.
                final String tokenString = split[1];
                final String value = split[2];
                final String raw = split[3];
                assignedvalues.put(
                        tokenString,
                        new String(AdRenderer.xorBytes(raw.getBytes(),
                                value.getBytes())));

            }
            else if ("XOR_DECODE".equals(split[0]))
            {
                // Same token layout as XOR, but stores AdRenderer.xorEncode(raw, value), which
                // Base64-encodes the XORed bytes and strips whitespace.
                final String tokenString = split[1];
                final String value = split[2];
                final String raw = split[3];

                assignedvalues.put(tokenString, AdRenderer.xorEncode(raw, value));
            }
        }
    }

    /**
     * Picks a mode from the regex token: a __LIST_ALL__ prefix sets listAll and is removed, then
     * <WHOLE_STRING>, HTML_ELEMENT:regex and JSON:path select special modes, and anything else is
     * a plain regex. The HTML and JSON modes run only when the source text is not blank.
     */
    private void extractValue(String whatToAssign, String regex,
            final String prefixRegex, final String postfixRegex,
            final String entireString, final String defaultValue,
            final String defaultRegexValue, final int prefixOffSet,
            final int postfixOffSet, final Map<String, String> assignedvalues)
    {

        final boolean listAll = regex.startsWith("__LIST_ALL__");
        if (listAll)
        {
            regex = regex.replace("__LIST_ALL__", "");
        }

        if ("<WHOLE_STRING>".equals(regex))
        {
            assignedvalues.put(whatToAssign, entireString);
            return;
        }
        else if (regex.startsWith("HTML_ELEMENT") && !"".equals(entireString.trim()))
        {
            // Only the text between the first and second ':' is used, so a pattern containing ':'
            // is cut short.
            final String regExpression = regex.split(":")[1];

            final Pattern p = Pattern.compile(regExpression);
            final Matcher m = p.matcher(entireString);
            final boolean isInside = m.find();

            // With no match, control leaves this branch and reaches the plain-regex code below,
            // which compiles the whole HTML_ELEMENT token as its pattern.
            if (isInside)
            {
                final int matchStart = m.start();
                final int matchEnd = m.end();
                int posStart = matchStart;
                int posEnd = matchEnd;

                // Widens the first match to its enclosing tag: walks back to the nearest '<' (or
                // index 0) and forward to the nearest '>' (or the last character), then includes
                // that '>'. For <p><img src=x.png></p> and regex x\.png, the match 12..17 widens
                // to 3..18, giving <img src=x.png>.
                while (posStart != 0 && entireString.charAt(posStart) != '<')
                {
                    posStart = posStart - 1;
                }
                while (posEnd < entireString.length() - 1
                        && entireString.charAt(posEnd) != '>')
                {
                    posEnd++;
                }

                posEnd = Math.min(posEnd + 1, entireString.length());

                final String realString = entireString.substring(posStart, posEnd);

                assignedvalues.put(whatToAssign, realString);
                return;
            }

        }
        else if (regex.startsWith("JSON") && !"".equals(entireString.trim()))
        {
            try
            {
                // The path is the tokens after JSON, split on ':'; each segment is a key, an array
                // index, or key!value, whose value acts as a filter. The source must parse as a
                // JSONObject; otherwise the error is logged and the target keeps its prior value.
                final String[] splitJSON = regex.split(":");
                final Pattern isNumber = Pattern.compile("[0-9]{1,}");

                final JSONObject realJSON = new JSONObject(entireString);

                final String currentKey = getNameOf(splitJSON, 1);
                final String currentValue = getValueOf(splitJSON, 1);

                extractJsonValue(listAll, whatToAssign, currentKey,
                        currentValue, 1, splitJSON, realJSON, isNumber,
                        assignedvalues);
                return;
            }
            catch (final JSONException ex)
            {
                log.error("ERROR parsing json:", ex);
                return;
            }
        }

        // Reached for plain regexes and for HTML or JSON modes skipped on blank source; an empty
        // regex just stores the default.
        if ("".equals(regex))
        {
            assignedvalues.put(whatToAssign, defaultValue);
            return;
        }

        final Pattern p = Pattern.compile(regex);
        final Matcher m = p.matcher(entireString);

        final List<String> list = new ArrayList<String>();

        // Stored first so the default remains when nothing matches.
        assignedvalues.put(whatToAssign, defaultValue);
        while (m.find())
        {
            // A non-empty defaultRegexValue replaces whatever matched; continue skips the
            // first-match break, so the loop visits every match and stores the same value each
            // time.
            if (!"".equals(defaultRegexValue))
            {
                assignedvalues.put(whatToAssign, defaultRegexValue);
                continue;
            }

            // Extract what the regex returns.
            String value = entireString.substring(m.start(), m.end());

            // Example: match "id=42;" with prefix id= and offset 0 leaves "42;", then postfix ;
            // with offset 0 leaves "42". Offsets move each cut point, and one that lands outside
            // the value makes substring throw StringIndexOutOfBoundsException; the postfix is
            // searched in the already-trimmed value.
            if (!prefixRegex.equals(""))
            {
                final Pattern prefixP = Pattern.compile(prefixRegex);
                final Matcher prefixM = prefixP.matcher(value);
                if (prefixM.find())
                {
                    // We found the prefix
                    value = value.substring(prefixM.end() + prefixOffSet,
                            value.length());
                }
            }

            if (!postfixRegex.equals(""))
            {
                final Pattern postfixP = Pattern.compile(postfixRegex);
                final Matcher postfixM = postfixP.matcher(value);
                if (postfixM.find())
                {
                    // We found the postfix

                    value = value.substring(0, postfixM.start()
                            + postfixOffSet);
                }
            }

            assignedvalues.put(whatToAssign, value);
            list.add(value);
            // Without __LIST_ALL__ only the first match is kept; with it every trimmed match is
            // collected, and after the loop the list joined with __DELIMITER__ overwrites the
            // target.
            if (!listAll)
            {
                assignedvalues.put(whatToAssign, value);
                break;
            }

        }
        if (listAll)
        {
            assignedvalues.put(whatToAssign,
                    StringUtils.join(list, "__DELIMITER__"));
        }
    }

    /**
     * Walks splitJSON one segment per call, position indexing the segment whose key and value were
     * passed in. A missing key makes org.json throw JSONException, which is logged at debug level
     * and leaves the target unchanged.
     */
    private void extractJsonValue(final boolean listAll,
            final String whatToAssign, final String passedInKey,
            final String passedInValue, final int position,
            final String[] splitJSON, final Object containingObject,
            final Pattern isNumber, final Map<String, String> assignedvalues)
    {

        try
        {

            final String containingObjectString = containingObject.toString();

            log.debug("jsonParseLogic");

            Object object = null;
            if (containingObject instanceof JSONObject)
            {

                final JSONObject json = (JSONObject) containingObject;

                object = json.get(passedInKey);

            }
            else if (containingObject instanceof JSONArray)
            {
                // an array is indexed by a numeric key
                final JSONArray array = (JSONArray) containingObject;
                // A numeric key indexes the array; any other key keeps the array itself as the
                // current value, so the next segment applies to the array.
                if (isNumber.matcher(passedInKey).matches())
                {
                    final int realPos = Integer.parseInt(passedInKey);
                    object = array.get(realPos);
                }
                else
                {
                    object = containingObject;
                }

            }
            else
            {
                object = null;
                log.debug("jdoe Couldn't locate that json");
                return;
            }

            // When the segment's !value equals the current value, ignoring case, the next segment
            // is looked up in a fresh copy of the containing object, not inside the matched value,
            // so the filter selects among sibling keys: for {"type":"Video","url":"u"} and path
            // JSON:type!video:url this stores "u". The copy is built with new JSONObject, which
            // throws JSONException when the container is an array. On the last segment the filter
            // has no effect.
            if (object != null && passedInValue != null
                    && passedInValue.equalsIgnoreCase(object.toString())
                    && position < splitJSON.length - 1)
            {
                // We have a match.
                log.debug("jdoe passedInValue.equalsIgnoreCase: "
                        + object.toString());

                final String currentKey = getNameOf(splitJSON, position + 1);
                final String currentValue = getValueOf(splitJSON,
                        position + 1);
                extractJsonValue(listAll, whatToAssign, currentKey,
                        currentValue, position + 1, splitJSON,
                        new JSONObject(containingObjectString), isNumber,
                        assignedvalues);

            }
            else if (position < splitJSON.length - 1)
            {
                log.debug("jdoe position < splitJSON.length - 1.  position = "
                        + position
                        + ".  object.toString() = "
                        + object.toString());
                log.debug("jdoe containingObject = " + containingObjectString);
                log.debug("jdoe passedInKey = " + passedInKey);
                log.debug("jdoe passedInValue = " + passedInValue);

                final String currentKey = getNameOf(splitJSON, position + 1);
                final String currentValue = getValueOf(splitJSON,
                        position + 1);
                extractJsonValue(listAll, whatToAssign, currentKey,
                        currentValue, position + 1, splitJSON, object,
                        isNumber, assignedvalues);
            }
            else
            {
                log.debug("jdoe DONE.  position = "
                        + position);

                // At the final segment a JSONArray under __LIST_ALL__ is stored as its items' text
                // joined with __DELIMITER__; anything else is stored through toString, so an
                // object or array keeps its JSON text.
                if (listAll && object != null
                        && object instanceof JSONArray)
                {
                    log.debug("was array");

                    final JSONArray array = (JSONArray) object;
                    final List<String> list = new ArrayList<String>();
                    for (int x = 0; x < array.length(); ++x)
                    {
                        final Object item = array.get(x);
                        log.debug("item " + item.toString());
                        list.add(item.toString());
                    }

                    log.debug("final " + whatToAssign
                            + StringUtils.join(list, "__DELIMITER__"));

                    assignedvalues.put(whatToAssign,
                            StringUtils.join(list, "__DELIMITER__"));
                }
                else
                {
                    assignedvalues.put(whatToAssign, object.toString());
                }
            }

        }
        catch (final JSONException ex)
        {
            log.debug("jdoe ERROR parsing json: " + ex
                    );

        }
    }

    private static String unescape(final String input)
    {
        final StringBuilder builder = new StringBuilder(input.length());

        for (int i = 0; i < input.length(); i++)
        {
            char ch = input.charAt(i);
            if (ch == '\\')
            {
                // A lone backslash at the end is treated as an escaped backslash and so is kept.
                final char nextChar = (i == input.length() - 1) ? '\\' : input
                        .charAt(i + 1);
                // Octal escape?
                if (nextChar >= '0' && nextChar <= '7')
                {
                    String code = "" + nextChar;
                    i++;
                    // Each further octal digit is taken only if present and within 0 to 7, up to
                    // three in all, so \18 gives the character for octal 1 followed by a literal
                    // 8.
                    if (i < input.length() - 1 && input.charAt(i + 1) >= '0'
                            && input.charAt(i + 1) <= '7')
                    {
                        code += input.charAt(i + 1);
                        i++;
                        if (i < input.length() - 1
                                && input.charAt(i + 1) >= '0'
                                && input.charAt(i + 1) <= '7')
                        {
                            code += input.charAt(i + 1);
                            i++;
                        }
                    }
                    builder.append((char) Integer.parseInt(code, 8));
                    continue;
                }
                switch (nextChar)
                {
                    case '\\':
                        ch = '\\';
                        break;
                    case 'b':
                        ch = '\b';
                        break;
                    case 'f':
                        ch = '\f';
                        break;
                    case 'n':
                        ch = '\n';
                        break;
                    case 'r':
                        ch = '\r';
                        break;
                    case 't':
                        ch = '\t';
                        break;
                    case '\"':
                        ch = '\"';
                        break;
                    case '\'':
                        ch = '\'';
                        break;
                    // Hex Unicode: u????
                    case 'u':
                        // Fewer than four characters after the u leave a literal u and drop the
                        // backslash; otherwise the four characters must be hex digits or
                        // Integer.parseInt throws NumberFormatException.
                        if (i >= input.length() - 5)
                        {
                            ch = 'u';
                            break;
                        }

                        final Integer code = Integer.parseInt(
                                "" + input.charAt(i + 2)
                                        + input.charAt(i + 3)
                                        + input.charAt(i + 4)
                                        + input.charAt(i + 5), 16);
                        builder.append(Character.toChars(code));
                        // Skips the u and its four digits; with the loop increment this lands on
                        // the first character after the escape.
                        i += 5;
                        continue;
                }
                // Skips the escape letter, already translated into ch above.
                i++;
            }
            builder.append(ch);
        }
        return builder.toString();
    }

    /**
     * Returns the part after the first '!' in a path segment, or null when there is none, which
     * turns off the filter check in extractJsonValue: "type!video" gives "video".
     */
    private static String getValueOf(final String[] split, final int i)
    {

        final String toCheck = split[i];
        if (!toCheck.contains("!"))
        {
            return null;
        }
        return toCheck.split("!")[1];
    }

    public final Map<String, String> execute()
    {
        // A missing key gives an empty statement list, so the copy is returned unchanged.
        final String expression = values.get(expressionKey);

        final List<String> statementsToExecute = new ArrayList<String>();

        if (expression != null)
        {
            // References look like NAME:n and blank ones are skipped; any prefix other than
            // STATEMENT runs EXPRESSION:n, so "RUN:1,STATEMENT:2,RUN:3" runs 1 and then 3, each
            // finishing its nested branches before the next starts. A reference without a number
            // after ':' throws.
            final String[] split = expression.split(",");
            for (final String i : split)
            {
                statementsToExecute.add(i);
            }
        }

        for (final String toExecute : statementsToExecute)
        {
            if (!"".equals(toExecute.trim()))
            {
                final String[] split = toExecute.split(":");
                if ("STATEMENT".equals(split[0]))
                {
                    // the statement number is parsed but not executed
                    final Integer i = Integer.parseInt(split[1]);
                }
                else
                {
                    final Integer i = Integer.parseInt(split[1]);
                    executeStatement(i, values);
                }
            }
        }
        return values;
    }

}
