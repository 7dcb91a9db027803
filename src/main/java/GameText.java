/*
 * Holds fixed game text: tip strings, two long texts split into lines by '$' markers, and font
 * metrics measured once from a device font. wrapText breaks such marked text into lines that fit a
 * pixel width.
 */
import java.util.Vector;

import com.game.platform.ui.DeviceFont;

public final class GameText
{
    public static final int[] gaugeColors =
    {
        10957058, 14643968, 1265626, 2792441
    };

    /**
     * Begins with '$', so wrapText sets no indent, and ends with '$', which gives a final empty
     * line.
     */
    public static String introText = "$<游戏简介>$这是一个仙、魔、人共存的世界，仙族高傲自大，魔族目空一切，生性质朴的人类只能沦为仙、魔手中的玩物。仙魔两族为了争夺人界的统治权而开战，使人界生灵涂炭。但是世界是公平的，人界被一种强大的力量所庇护，这种力量吸收了仙魔两族的能力，将两族隔离开来。然而这种力量又是脆弱的，自从出现的那天起就在不断的衰减。当这股力量完全消失的时候，人界又将陷入一场浩劫之中。不过，每当这股力量即将消失的时候，人界就会出现一个天赋异禀的灵童，很自然，他也将肩负起恢复三界秩序的重任。而我们的故事就是在这样一个背景下开始的……$$<操作说明>$此游戏不支持横版操作$方向键：$控制移动方向$中心键：$确定、对话、宝箱$0键：查看任务$9键：遇敌开关$左软键：人物菜单$右软键：系统菜单$";

    public static String aboutText = "$<游戏名称>$寻仙-红尘缘$版本：V1.00$$<游戏开发商>$示例工作室$<客服电话>$000-00000000$<客服邮箱>$support@studio.example$$";

    public static final DeviceFont font;

    /**
     * Must stay above the metric fields, since static initializers run in source order and those
     * fields read font.
     */
    static
    {
        DeviceFont.initialize();
        font = DeviceFont.getFont(0, 0, 8);
    }

    public static final byte fontHeight = (byte)font.getHeight();

    /**
     * Width of one full-width character; wrapText indents lines after '&' by two of these.
     */
    public static final byte charWidth = (byte)font.charWidth('我');

    public static final byte halfFontHeight = (byte)(fontHeight >> 1);

    public static final byte lineSpacing = (byte)(fontHeight + 4);

    /**
     * Indices other than 0, 1, 2, 3 and 5, including 4 and negatives, get the default tip.
     */
    public static String getHint(int hintIndex)
    {
        switch(hintIndex)
        {
            default:
                return "如果低于怪物等级，可以在适合地点打怪练级";
            case 0:
                return "关闭音乐可以使游戏更加流畅";
            case 1:
                return "游戏设置可以调节音量";
            case 2:
                return "游戏中0键可以快速查看任务";
            case 3:
                return "游戏中9键是否遇敌开关";
            case 5:
                return "飞行宝箱中可以获得顶级装备";
        }
    }


    /**
     * The first character is a marker that is never output, and '&' there indents the first line.
     * After it, '$' breaks the line, '&' breaks it and indents the next, and a character that
     * would pass maxWidth starts a new line; e.g. "$ab$cd" gives "ab" and "cd". An empty string
     * throws from charAt(0).
     */
    public static String[] wrapText(String text, int maxWidth)
    {
        Vector lineStart = new Vector();
        int lineBreakCount = 0;
        int firstTwoChar = text.charAt(0);
        int indentOffset = charWidth * 2;
        int currentIndent;
        if(firstTwoChar == '&')
        {
            currentIndent = indentOffset;
        } else
        {
            currentIndent = 0;
        }
        int lineStartPos = 1;

        for(int textPos = 1; textPos < text.length(); textPos++)
        {
            if(text.charAt(textPos) == '$')
            {
                lineStart.addElement(text.substring(lineStartPos, textPos) + "");
                lineStartPos = textPos + 1;
                lineBreakCount++;
                currentIndent = 0;
                continue;
            }
            if(text.charAt(textPos) == '&')
            {
                lineStart.addElement(text.substring(lineStartPos, textPos) + "");
                lineStartPos = textPos + 1;
                lineBreakCount++;
                currentIndent = indentOffset;
                continue;
            }
            // The indent applies only to the line right after '&'; a width-forced break resets it
            // to 0.
            if(font.substringWidth(text, lineStartPos, (textPos - lineStartPos) + 1) + currentIndent > maxWidth)
            {
                lineStart.addElement(text.substring(lineStartPos, textPos) + "");
                lineBreakCount++;
                currentIndent = 0;
                lineStartPos = textPos;
            }
        }

        lineStart.addElement(text.substring(lineStartPos) + "");
        int totalLineCount = lineBreakCount + 1;
        String result[] = new String[totalLineCount];
        for(int lineIndex = 0; lineIndex < totalLineCount; lineIndex++)
        {
            result[lineIndex] = (String)lineStart.elementAt(lineIndex);
        }

        return result;
    }

}
