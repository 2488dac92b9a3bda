/*
 * Looks up user-visible text in a resource bundle named after this class's package and loaded for
 * the default locale when the class is first used. The public static fields hold only bundle keys,
 * not the text. Callers pass a key to get, or to get with arguments for patterns that have
 * placeholders. Neither lookup throws for a missing key or a bad pattern. Instead they return the
 * key or pattern wrapped in exclamation marks, so a gap in the bundle shows up on screen rather
 * than as an exception.
 */
package com.drarono.document.properties.messages;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Centralized access to all the messages defined in the resource bundle for this locale. The
 * static fields hold the keys of the messages in the bundle.
 */
public class Messages {

    /**
     * The base name is the package name plus ".messages", so the bundle files must sit in this
     * same package.
     */
    private static final String BUNDLE_NAME = Messages.class.getPackage().getName() + ".messages"; //$NON-NLS-1$
    /**
     * Loaded once during class initialization; if no bundle with this base name can be found,
     * getBundle throws MissingResourceException and the class fails to initialize, so every later
     * call to get fails too.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    // static references into the resource bundle

    public static String DOC_INFO_DIALOG_TITLE = "doc_info_dialog_title";
    public static String DOC_INFO_SYNC_LABEL = "doc_info_sync_label";
    /**
     * Keys from here to the next group share the compare_docs_ prefix; each string must match a
     * key in the bundle files exactly, or get returns the bracketed key instead of text.
     */
    public static String COMPARE_DOCS_DIALOG_TITLE = "compare_docs_dialog_title";
    public static String COMPARE_DOCS_SYNC_LABEL = "compare_docs_sync_label";
    public static String COMPARE_DOCS_SHOW_LABEL = "compare_docs_show_label";
    public static String COMPARE_DOCS_SHOW_ALL = "compare_docs_show_all";
    public static String COMPARE_DOCS_SHOW_DIFF = "compare_docs_show_diff";
    public static String COMPARE_DOCS_SHOW_NEW = "compare_docs_show_new";
    public static String COMPARE_DOCS_SHOW_SAME = "compare_docs_show_same";
    /**
     * Keys prefixed profile_select_; note that the three column keys differ from their field
     * names, so the bundle must use the string values, not the field names.
     */
    public static String PROFILE_SELECT_DIALOG_TITLE = "profile_select_dialog_title";
    public static String PROFILE_SELECT_DIALOG_MSG = "profile_select_dialog_msg";
    public static String PROFILE_SELECT_DELETE_LABEL = "profile_select_delete_label";
    public static String PROFILE_SELECT_KEEP_OPEN_LABEL = "profile_select_keep_open_label";
    public static String PROFILE_SELECT_COLUMN_FORM = "profile_select_column_form_name";
    public static String PROFILE_SELECT_COLUMN_USER = "profile_select_column_user_name";
    public static String PROFILE_SELECT_COLUMN_MODIFIED = "profile_select_column_last_modified";
    /**
     * Keys prefixed ndoc_select_, for the title and message text of that selection dialog.
     */
    public static String NDOC_SELECT_DIALOG_TITLE = "ndoc_select_dialog_title";
    public static String NDOC_SELECT_DIALOG_MSG = "ndoc_select_dialog_msg";
    /**
     * Keys prefixed field_table_, covering the search label, column headings, context menu entries
     * and the no-selection message.
     */
    public static String FIELD_TABLE_SEARCH_LABEL = "field_table_search_label";
    public static String FIELD_TABLE_COLUMN_NAME = "field_table_column_name";
    public static String FIELD_TABLE_COLUMN_TYPE = "field_table_column_type";
    public static String FIELD_TABLE_COLUMN_SIZE = "field_table_column_size";
    public static String FIELD_TABLE_COLUMN_VALUE = "field_table_column_value";
    public static String FIELD_TABLE_COLUMN_SUMMARY = "field_table_column_summary";
    public static String FIELD_TABLE_COLUMN_SIGNED = "field_table_column_signed";
    public static String FIELD_TABLE_MENU_COLUMNS = "field_table_menu_columns";
    public static String FIELD_TABLE_MENU_COPY = "field_table_menu_copy";
    public static String FIELD_TABLE_MENU_CSV_ALL = "field_table_menu_csv_all";
    public static String FIELD_TABLE_MENU_CSV_SELECTED = "field_table_menu_csv_selected";
    public static String FIELD_TABLE_MENU_NAME_SELECTED = "field_table_menu_name_selected";
    public static String FIELD_TABLE_MENU_VALUE_SELECTED = "field_table_menu_value_selected";
    public static String FIELD_TABLE_MENU_INFO_SELECTED = "field_table_menu_info_selected";
    public static String FIELD_TABLE_MESSAGE_NO_SELECTION = "field_table_message_no_selection";
    public static String MENU_LABEL_COMPARE_WITH = "menu_label_compare_with";
    /**
     * Keys prefixed tab_, used as tab captions.
     */
    public static String TAB_FIELDS = "tab_fields";
    public static String TAB_INFO = "tab_info";
    public static String TAB_ATTACHMENTS = "tab_attachments";
    /**
     * Label keys, several with values that differ from the field name (for example LABEL_DUP_ITEM
     * maps to "label_duplicate_item"); CompareDocWrapper joins LABEL_DATABASE, LABEL_DOCUMENT and
     * LABEL_MODIFIED with ": " to build its title line.
     */
    public static String LABEL_DOCUMENT = "label_document";
    public static String LABEL_NOTEID = "label_noteid";
    public static String LABEL_UNID = "label_unid";
    public static String LABEL_URL = "label_url";
    public static String LABEL_SIZE = "label_size";
    public static String LABEL_CREATED = "label_created";
    public static String LABEL_MODIFIED = "label_modified";
    public static String LABEL_ACCESSED = "label_accessed";
    public static String LABEL_UPDATED = "label_updated";
    public static String LABEL_MODIFIED_BY = "label_modified_by";
    public static String LABEL_ADDED_IN_FILE = "label_added_in_file";
    public static String LABEL_MODIFIED_IN_FILE = "label_modified_in_file";
    public static String LABEL_PROFILE_DOCUMENT = "label_profile_document";
    public static String LABEL_PROFILE_DOCUMENT_FOR = "label_profile_document_for";
    public static String LABEL_NAMED_DOCUMENT = "label_named_document";
    public static String LABEL_NAMED_DOCUMENT_FOR = "label_named_document_for";
    public static String LABEL_FILE_NAME = "label_file_name";
    public static String LABEL_FILE_SIZE = "label_file_size";
    public static String LABEL_INTERNAL_NAME = "label_internal_name";
    public static String LABEL_FIELD_NAME = "label_field_name";
    public static String LABEL_DATA_TYPE = "label_data_type";
    public static String LABEL_DATA_LENGTH = "label_data_length";
    public static String LABEL_DUP_ITEM = "label_duplicate_item";
    public static String LABEL_FIELD_FLAGS = "label_field_flags";
    public static String LABEL_DB_NAME = "label_database_name";
    public static String LABEL_DB_SERVER = "label_database_server";
    public static String LABEL_DB_PATH = "label_database_path";
    public static String LABEL_REPLICAID = "label_replica_id";
    public static String LABEL_DATABASE = "label_database";
    public static String LABEL_BYTES = "label_bytes";
    public static String LABEL_FORM = "label_form";
    public static String LABEL_ENCRYPTED = "label_encrypted";
    public static String LABEL_SIGNED = "label_signed";
    public static String LABEL_SIGNED_BY = "label_signed_by";
    public static String LABEL_VERIFIED_BY = "label_verified_by";
    /**
     * Keys prefixed msg_; most come in pairs, a msg_title_ key for a dialog title and a matching
     * msg_ key for its body.
     */
    public static String MSG_MENU_HIDDEN = "msg_menu_hidden";
    public static String MSG_TITLE_INVALID_SELECTION = "msg_title_invalid_selection";
    public static String MSG_SELECTION_NULL = "msg_selection_null";
    public static String MSG_SELECTION_BAD_UNID = "msg_selection_bad_unid";
    public static String MSG_TITLE_SAME_DOCUMENT = "msg_title_same_document";
    public static String MSG_SAME_DOCUMENT = "msg_same_document";
    public static String MSG_TITLE_NO_PROFILES = "msg_title_no_profiles";
    public static String MSG_NO_PROFILES = "msg_no_profiles";
    public static String MSG_TITLE_CONFIRM_DOC_DELETE = "msg_title_confirm_doc_delete";
    public static String MSG_CONFIRM_DOC_DELETE = "msg_confirm_doc_delete";
    public static String MSG_TITLE_ERR_OPENING_DOCS = "msg_title_err_opening_docs";
    public static String MSG_TITLE_ERR_OPEN_LINK = "msg_title_err_open_link";
    public static String MSG_TITLE_ERR_LOADING_DOC = "msg_title_err_loading_doc";
    public static String MSG_TITLE_ERR_REFRESH_TABS = "msg_title_err_refresh_tabs";
    public static String MSG_TITLE_LOCAL_DB_WARNING = "msg_title_local_db_warning";
    public static String MSG_LOCAL_DB_WARNING = "msg_local_db_warning";
    public static String MSG_TITLE_ERR_OPENING_DOC = "msg_title_err_opening_doc";
    public static String MSG_TITLE_GATHERING_PROFILES = "msg_title_gathering_profiles";
    public static String MSG_GATHERING_PROFILES = "msg_gathering_profiles";
    public static String MSG_TITLE_NO_NDOCS = "msg_title_no_ndocs";
    public static String MSG_NO_NDOCS = "msg_no_ndocs";
    public static String MSG_TITLE_GATHERING_NDOCS = "msg_title_gathering_ndocs";
    public static String MSG_GATHERING_NDOCS = "msg_gathering_ndocs";
    /**
     * Keys prefixed err_, for error texts.
     */
    public static String ERR_ERROR = "err_error";
    public static String ERR_PROP_LISTENER = "err_prop_listener";
    public static String ERR_CHECK_MENU_VISIBLE = "err_check_menu_visible";
    public static String ERR_SET_MENU_VISIBLE = "err_set_menu_visible";
    public static String ERR_DOC_DELETE = "err_doc_delete";
    public static String ERR_FIELD_INFO = "err_field_info";
    public static String ERR_ATTACHMENT_INFO = "err_attachment_info";
    public static String ERR_SELECTION_LISTENER = "err_selection_listener";
    public static String ERR_SELECTED_DOC = "err_selected_doc";
    public static String ERR_NO_REPLICA_FOUND = "err_no_replica_found";
    public static String ERR_MULTIPLE_REPLICAS = "err_multiple_replicas";
    public static String ERR_NO_DOC_FOR_URL = "err_no_doc_for_url";
    public static String ERR_DISPLAY_DIALOG = "err_display_dialog";
    public static String ERR_NO_SHELL = "err_no_shell";
    public static String ERR_PIM_LISTENER = "err_pim_listener";
    public static String ERR_HIDDEN_DB_DESIGN = "err_hidden_db_design";
    public static String ERR_KEEP_PRIVATE = "err_keep_private";
    public static String ERR_NDOC_BAD_VERSION = "err_ndoc_bad_version";

    /**
     * Private so the class is used only through its static members and is never instantiated.
     */
    private Messages() {
    }

    /**
     * Retrieve a message from this resource bundle based on the key. If the
     * message is not found, a resource message not found string is returned
     * instead.
     * 
     * @param key the key of the message to find
     * 
     * @return a message or an error message
     */
    public static String get(final String key) {
        // A plain key lookup with no formatting, so braces or single quotes in the bundle text
        // come back unchanged.
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (final MissingResourceException e) {
            // A missing key gives back the key itself between exclamation marks; for example,
            // get("tab_x") with no such entry returns "!tab_x!".
            return '!' + key + '!';
        }
    }

    /**
     * Retrieve a message from this resource bundle based on the key and then format it with the
     * given arguments. If the message is not found, a resource message not found string is
     * returned instead.
     * 
     * @param key the key of the message to find
     * @param args the arguments to pass to the MessageFormat formatter
     * 
     * @return a message or an error message
     */
    public static String get(final String key, final Object... args) {
        // Resolves the pattern through the one-argument get, so a missing key yields "!key!"; that
        // text has no placeholders and passes through MessageFormat unchanged.
        try {
            // MessageFormat fills {0}, {1} and so on from args in order; for example, the pattern
            // "Open {0}" with the argument "a.nsf" gives "Open a.nsf". Single quotes in the
            // pattern act as MessageFormat quoting, so a literal apostrophe in bundle text must be
            // written as two.
            return MessageFormat.format(get(key), args);
        } catch (IllegalArgumentException e) {
            // Reached when the pattern itself is malformed, such as "{x}"; the unformatted pattern
            // is returned between exclamation marks, here "!{x}!".
            return '!' + get(key) + '!';
        }
    }
}
