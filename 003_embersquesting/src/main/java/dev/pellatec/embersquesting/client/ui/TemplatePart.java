package dev.pellatec.embersquesting.client.ui;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The templates' {@code eq_template_*} roots, each listing the hooks the runtime can populate: the style class the
 * hook carries, and an element tag where one is given.
 */
public enum TemplatePart {
    LIST_ROW("list_row", "eq_list_row",
            new Hook("eq_list_icon", null, false),
            new Hook("eq_list_title", "label", true),
            new Hook("eq_list_status", "label", false)),
    /**
     * Only NODE marks hooks direct; its icon is both required and direct, while the badge is
     * direct but optional.
     */
    NODE("node", "eq_node",
            new Hook("eq_node_icon", null, true, true),
            new Hook("eq_node_mark", "label", false),
            new Hook("eq_node_badge", null, false, true),
            new Hook("eq_landmark_label", "label", false)),
    TASK("task", "eq_task",
            new Hook("eq_task_icon", null, false),
            new Hook("eq_task_text", "label", true),
            new Hook("eq_task_bar", "progress-bar", false),
            new Hook("eq_task_count", "label", false),
            new Hook("eq_submit", "button", false)),
    REWARD("reward", "eq_reward",
            new Hook("eq_reward_icon", null, false),
            new Hook("eq_reward_text", "label", true),
            new Hook("eq_choice_mark", null, false)),
    CHAPTER("chapter", "eq_chapter",
            new Hook("eq_chapter_icon", null, false),
            new Hook("eq_chapter_title", "label", true),
            new Hook("eq_chapter_count", "label", false),
            new Hook("eq_chapter_check", null, false)),
    BOOK_TAB("book_tab", "eq_book_tab",
            new Hook("eq_book_tab_icon", null, false),
            new Hook("eq_book_tab_title", "label", true));

    public final String id;
    public final String cls;
    public final List<Hook> hooks;

    TemplatePart(String name, String cls, Hook... hooks) {
        // The id always gets the eq_template_ prefix, so LIST_ROW's id is eq_template_list_row;
        // byId must be given the full prefixed form.
        this.id = "eq_template_" + name;
        this.cls = cls;
        // List.of copies the varargs into an immutable list, so hooks cannot change after
        // construction and holds no nulls.
        this.hooks = List.of(hooks);
    }

    /**
     * @param cls      the element's style class
     * @param tag      the element tag for the hook, or {@code null} when none is given
     * @param required whether the hook is required
     * @param direct   whether the hook is marked direct; {@code false} unless given
     */
    public record Hook(String cls, @Nullable String tag, boolean required, boolean direct) {
        /**
         * Most hooks omit direct, so this shorter form defaults it to false.
         */
        Hook(String cls, @Nullable String tag, boolean required) {
            this(cls, tag, required, false);
        }
    }

    /**
     * Linear scan over the constants; an unknown id, including one without the prefix, yields null
     * rather than an exception.
     */
    public static @Nullable TemplatePart byId(String id) {
        for (TemplatePart part : TemplatePart.values()) {
            if (part.id.equals(id)) {
                return part;
            }
        }
        return null;
    }
}
