/*
 * Describes one row of the settings screens: its kind as a numeric Type code, its id, its texts,
 * an optional value and long-press help. The setters return the item itself, so a row can be built
 * in one expression.
 */
package ru.lorvabex.citybus.lib.menu;

/**
 * Строка экранов настроек
 */
public class LorvaBexMenuItem {
    /**
     * Вид строки: 0 - заголовок, 1 - одна строка, 2 - две строки, 3 - разделитель,
     * 4 - значение справа, 5 - флажок
     */
    public int Type;
    /**
     * Идентификатор строки
     */
    public long Id;
    public String Title;
    public String Subtitle;
    /**
     * Значение строки (для флажка - Boolean)
     */
    public Object Value;
    /**
     * Строковый ресурс справки по долгому нажатию (0 - справки нет)
     */
    public int DescriptionResource;
    /**
     * Показывать стрелку перехода
     */
    public boolean ShowDisclosure = true;

    /**
     * For rows that need only a kind, such as a separator; Id stays 0, and Title and Subtitle stay
     * null.
     */
    public LorvaBexMenuItem(int type) {
        Type = type;
    }

    public LorvaBexMenuItem(int type, long id, String title) {
        this(type, id, title, null);
    }

    public LorvaBexMenuItem(int type, long id, String title, String subtitle) {
        Type = type;
        Id = id;
        Title = title;
        Subtitle = subtitle;
    }

    public LorvaBexMenuItem setDescriptionResource(int descriptionResource) {
        DescriptionResource = descriptionResource;
        return this;
    }

    public LorvaBexMenuItem setShowDisclosure(boolean showDisclosure) {
        ShowDisclosure = showDisclosure;
        return this;
    }

    /**
     * Stores any object; the row kind decides how it is read, for example a Boolean for a check
     * box.
     */
    public LorvaBexMenuItem value(Object value) {
        Value = value;
        return this;
    }
}
