/*
 * Gives a rough token count for assistant text that is never below one.
 */
package self.research.ontology.owlEditor.util;

public final class AssistantTokenEstimator {

    private AssistantTokenEstimator() {
    }

    public static int estimate(String text) {// 粗略按 4 个字符约等于 1 个 token 估算，只是一个近似值
        if (text == null || text.isEmpty()) {
            return 1;
        }
        // Integer division floors, so 7 characters give 1 and 9 give 2.
        return Math.max(1, text.length() / 4);
    }
}
