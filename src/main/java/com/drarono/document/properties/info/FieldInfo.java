/*
 * Wraps one item of a Notes document as a row for a properties table. The constructor reads the
 * item once and, by item type, turns its content into a single text value, a list of texts or a
 * byte array, then records the item's flags; any exception on the way is kept in the error field
 * instead of being thrown. The getters serve that snapshot to table columns, the preview text
 * built by getInfo, CSV export and byte access, using only the stored fields. dupCount tells
 * duplicate items of one name apart and also picks which MIME part, received header or attachment
 * is shown. setFileInfo may be called afterwards to replace an attachment's name and size.
 */
package com.drarono.document.properties.info;

import com.drarono.document.properties.Activator;
import com.drarono.document.properties.Prefs;
import com.drarono.document.properties.api.INotesField;
import com.drarono.document.properties.api.ITableData;
import com.drarono.document.properties.messages.Messages;

import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import lotus.domino.DateRange;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.DxlExporter;
import lotus.domino.Item;
import lotus.domino.MIMEEntity;
import lotus.domino.MIMEHeader;
import lotus.domino.RichTextItem;
import lotus.domino.Session;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class FieldInfo implements ITableData, INotesField {

  private static final int ITEM_VIEW_TABLE_FORMAT = 5;
  private static final int ITEM_OUTLINE_LIST = 26;
  /**
   * Type codes matched next to the Item constants; ITEM_DATERANGE is negative and is assigned only
   * by the constructor, when a date list is found to hold ranges.
   */
  private static final int ITEM_DATERANGE = -5000;
  /**
   * Digit table for the hex dump in binaryDataToString, indexed by a 4-bit value from 0 to 15.
   */
  private static final char hexChar[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e',
      'f' };
  protected int itemType;
  protected int size;
  protected String name;
  protected String value;
  protected List<String> values;
  protected byte[] binaryValue;
  protected int dupCount;
  protected boolean summary;
  protected boolean readers;
  protected boolean authors;
  protected boolean names;
  protected boolean signed;
  protected boolean encrypted;
  protected boolean computed;
  /**
   * Exception caught while reading the item; getInfo prints it, so a failed read still yields a
   * row.
   */
  protected Exception error;
  protected Color rowColor = null;

  /**
   * Leaves every field at its default, so subclasses fill in the data themselves.
   */
  protected FieldInfo() {
  }

  /**
   * Reads type, length, name and text first, so later branches can refine these defaults; if a
   * call fails, the values already read stay and the error is stored.
   */
  public FieldInfo(Item item, final int dupCount) {
    try {
      this.itemType = item.getType();
      this.size = item.getValueLength();
      this.name = item.getName();
      this.value = item.getText();
      this.dupCount = dupCount;

      // For a duplicate of a text, unknown or binary item, removing the first item of that name
      // from the parent document exposes the next one, and type and size are re-read from it; this
      // changes the in-memory parent document.
      if (dupCount > 0 &&
          (this.itemType == Item.TEXT || this.itemType == Item.UNKNOWN || this.isBinaryType())) {
        Document parent = item.getParent();
        parent.getFirstItem(this.name).remove();
        item = parent.getFirstItem(this.name);
        this.itemType = item.getType();
        this.size = item.getValueLength();
      }
      // Attachment items keep only the file name; for "a.pdf" followed by a NUL and more
      // characters, the loop cuts the value to "a.pdf".
      if (item.getType() == Item.ATTACHMENT) { // Attachment
        this.value = "" + item.getValueString();
        char[] byteval = this.value.toCharArray();
        // The attachment name may be null terminated, so search for it
        for (int i = 0; i < byteval.length; i++) {
          if (byteval[i] == 0) {
            this.value = this.value.substring(0, i);
            break;
          }
        }
      } else if (item.getType() == Item.MIME_PART && !Prefs.isConvertMime()) { // MIME Part
        final MIMEEntity mime = item.getMIMEEntity();
        value = this.getMimeText(mime, dupCount);
        this.size = value.length();
        mime.recycle();
      } else if (item.getType() == Item.RFC822TEXT && this.name.equalsIgnoreCase("Received")) { // RFC822 Text
        try {
          // Received headers are taken from the document's received-item text, using dupCount as
          // the index, so the third "Received" item (dupCount 2) shows entry 2.
          final Vector rc = item.getParent().getReceivedItemText();
          if (rc != null && rc.size() > dupCount) {
            String s = rc.get(dupCount).toString();
            this.value = s.length() > 0 ? s : this.value; // Keep the item text if the received text is empty
          }
        } catch (Exception e) {
          this.error = e;
        }
      } else if (item.getType() == Item.TEXT || item.getType() == Item.DATETIMES) {
        Vector v = item.getValues();
        if (item.getType() == Item.DATETIMES) {
          try {
            Vector vDates = item.getValueDateTimeArray();
            Session session = item.getParent().getParentDatabase().getParent();
            // i walks the date array and j walks the raw values; a null date next to a non-null
            // value marks a range, which consumes two raw values (start and end), so j moves ahead
            // of i by one for each range found.
            for (int i = 0, j = 0; i < vDates.size(); i++, j++) {
              if (vDates.get(i) == null && v.get(j) != null) {
                // This can only mean that we have a date range, so adjust the type
                this.itemType = ITEM_DATERANGE;
                // Build the range from two consecutive values
                vDates.set(i, session.createDateRange((DateTime) v.get(j), (DateTime) v.get(++j)));
              }
            }
            // And finally update our 'v' variable
            v = vDates;
          } catch (Throwable t) {
          }
        }
        // More than one value becomes a list, exactly one replaces the item text, and an empty or
        // null vector keeps the text from getText.
        if (v != null && v.size() > 1) {
          this.values = new ArrayList<>();
          for (final Object val : v) {
            this.values.add(this.convertToText(val));
          }
        } else if (v != null && v.size() == 1) {
          this.value = this.convertToText(v.get(0));
        }
      } else if (item.getType() == Item.NOTEREFS) { // Response reference
        final Vector v = item.getValues();
        if (v != null) {
          this.values = new ArrayList<>();
          // For "$FolderRef" the folder references are added first; every entry is followed by an
          // empty string, so getInfo prints a blank line between them.
          if (this.name.equalsIgnoreCase("$FolderRef")) {
            this.values.add(this.convertToText(item.getParent().getFolderReferences()));
            this.values.add("");
          }
          for (final Object val : v) {
            String txt = this.convertToText(val);
            // A 32-character value is split into four 8-character groups, e.g.
            // "0123456789ABCDEF0123456789ABCDEF" becomes "F01234567:89ABCDEF-N01234567:89ABCDEF".
            if (txt.length() == 32) { // it is an UNID
              txt = "F" + txt.substring(0, 8) + ":" + txt.substring(8, 16) + "-N" + txt.substring(16, 24) + ":"
                  + txt.substring(24);
            }
            this.values.add(txt);
            this.values.add("");
          }
        }
      } else if (item.getType() == Item.RICHTEXT) { // Rich text
        // The longer of item text and unformatted rich text is kept, and size is raised to at
        // least that text's length.
        final String str = ((RichTextItem) item).getUnformattedText();
        if (str.length() > this.value.length()) {
          this.value = str;
        }
        this.size = Math.max(this.size, this.value.length());
      } else {
        if (this.isBinaryType()) {

          // The reported length is reduced by 2 before being compared with the extracted bytes.
          this.size -= 2;
          this.value = "<binary data>";
          this.binaryValue = this.getBinaryData(item);
          // Fewer bytes than the reduced size marks the dump as incomplete, except for signatures,
          // which getBinaryData never tries to complete.
          if (binaryValue.length < this.size && this.itemType != Item.SIGNATURE) {
            this.value = "<binary data> (incomplete)";
          }
        } else if (this.value != null && this.value.contains(";")) { // This might be TYPE_TEXT_LIST posed as
          // TYPE_TEXT
          final Vector v = item.getValues();
          if (v != null && v.size() > 1) {
            if (this.itemType != Item.NUMBERS) {
              this.values = new ArrayList<>();
              for (final Object val : v) {
                this.values.add(this.convertToText(val));
              }
            } else {
              // Numbers are split from the text itself, so the list keeps the formatted strings,
              // not converted numbers.
              this.values = Arrays.asList(this.value.split(";"));
            }
          }
        }
      }
      // Flags are read last; if an earlier step throws, they all stay false.
      this.summary = item.isSummary();
      this.readers = item.isReaders();
      this.authors = item.isAuthors();
      this.names = item.isNames();
      this.signed = item.isSigned();
      this.encrypted = item.isEncrypted();
    } catch (final Exception e) {
      this.error = e;
    }
  }

  /**
   * Attachments are matched by position: dupCount is the index into atts, and a null entry leaves
   * the values from the constructor.
   */
  public void setFileInfo(final Attachments atts) {
    if (this.itemType == Item.ATTACHMENT) {
      final AttachmentInfo ai = atts.get(this.dupCount);
      if (ai != null) {
        this.value = ai.getName();
        this.size = ai.getSize();
      }
    }
  }

  private String getMimeText(final MIMEEntity mime, final int dupCount) {
    return this.getMimeText(mime, dupCount, new AtomicInteger(0));
  }

  @SuppressWarnings("unchecked")
  private String getMimeText(final MIMEEntity mime, final int dupCount, final AtomicInteger times) {
    final StringBuffer buffer = new StringBuffer();
    try {
      // getAndIncrement counts this entity even when it is skipped, which keeps numbering stable
      // across siblings.
      if (times.getAndIncrement() == dupCount) {
        if (mime.getParentEntity() != null) {
          buffer.append(mime.getBoundaryStart());
        }
        if (mime.getPreamble().length() > 0) {
          buffer.append(mime.getPreamble()).append('\r').append('\n');
        }
        Vector<MIMEHeader> headers = mime.getHeaderObjects();
        Vector<String> contentOnlyHeaders = new Vector<>();
        for (MIMEHeader header : headers) {
          if (header.getHeaderName().toLowerCase().startsWith("content")) {
            contentOnlyHeaders.add(header.getHeaderName());
          }
        }
        // Only headers whose name starts with "content" are written, ending with a blank line
        // before the body.
        buffer.append(mime.getSomeHeaders(contentOnlyHeaders, true)).append('\r').append('\n');
        // For the encoding value 1730 the body is not read; only the text after "filename=" in
        // Content-Disposition is appended.
        if (mime.getEncoding() == 1730) {
          MIMEHeader h = mime.getNthHeader("Content-Disposition");
          if (h != null) {
            String disp = h.getHeaderValAndParams(false, true);
            if (disp.toLowerCase().contains("filename=")) {
              disp = disp.substring(disp.toLowerCase().indexOf("filename=") + 9);
              buffer.append('\r').append('\n').append(disp).append('\r').append('\n');
            }
          }
        } else {
          final String str = mime.getContentAsText();
          if (str != null) {
            buffer.append('\r').append('\n').append(str).append('\r').append('\n');
          }
        }
      }
      // Subentity
      MIMEEntity child = mime.getFirstChildEntity();
      if (child != null) {
        while (child != null) {
          buffer.append(this.getMimeText(child, dupCount, times));
          // A child's non-empty boundary end takes its own counter slot; the && means the counter
          // moves only when that end exists.
          if (child.getBoundaryEnd().length() > 0 && times.getAndIncrement() == dupCount) {
            buffer.append(child.getBoundaryEnd()).append('\r').append('\n');
          }
          child = child.getNextSibling();
        }
      }
    } catch (final Exception e) {
      // Errors end up inside the returned text, so a partial render plus the message is shown
      // instead of an exception.
      buffer.append("Error getting MIME text: " + e.getLocalizedMessage());
    }
    return buffer.toString();
  }

  /**
   * Date values are formatted in local time and recycled once read; if formatting fails, control
   * falls through to toString.
   */
  protected String convertToText(final Object val) {
    if (val == null) {
      return "";
    }
    if (val instanceof DateTime) {
      try {
        final DateTime dt = (DateTime) val;
        final String s = dt.getLocalTime();
        dt.recycle();
        return s;
      } catch (final Exception e) {
      }
    }
    if (val instanceof DateRange) {
      try {
        final DateRange dt = (DateRange) val;
        final String s = dt.getStartDateTime().getLocalTime() + " - " + dt.getEndDateTime().getLocalTime();
        dt.recycle();
        return s;
      } catch (final Exception e) {
      }
    }
    return val.toString();
  }

  /**
   * Builds a hex dump with maxIters bytes per row, hex on the left and printable ASCII on the
   * right. When size exceeds the buffer, the missing leading bytes print as "??". Example: size 8,
   * six bytes, maxIters 5 gives offset 2, j from -2, k 3; row one is two "??" then bytes 0-2, row
   * two is bytes 3-5 then two blank cells, and the loop stops once j reaches 6.
   */
  public String binaryDataToString(final byte[] buf, final int size, final int maxIters) {
    String answer = "";
    try {
      if (buf == null) {
        return answer;
      }
      final StringBuilder sb = new StringBuilder();
      final StringBuilder strRep = new StringBuilder();
      final StringBuilder strAsc = new StringBuilder();
      final int offset = size > buf.length ? size - buf.length : 0;
      int j = -offset, k = maxIters - offset;
      while (j < buf.length) {
        while (j < k) {
          if (j < 0) { // offset initial values if size offset is positive
            strRep.append("?? ");
            strAsc.append('.');
          } else if (j < buf.length) {
            final int c = buf[j] & 0xFF;
            strRep.append(FieldInfo.hexChar[(c & 0xF0) >> 4]).append(FieldInfo.hexChar[(c & 0x0F)]).append(' ');
            // Bytes below 0x20 or above 0x7e show as '.', so 0x41 prints "41" and 'A' while 0x0A
            // prints "0a" and '.'.
            strAsc.append(((c < 0x20) || (c > 0x7e)) ? '.' : (char) c);
          } else {
            strRep.append("   ");
          }
          j++;
        }
        sb.append(strRep).append("  ").append(strAsc).append('\n');
        strRep.setLength(0);
        strAsc.setLength(0);
        k += maxIters;
      }
      answer = sb.toString();
    } catch (final Exception e) {
      // On any failure the plain value text is returned instead of the dump.
      answer = this.value;
    }
    return answer;
  }

  /**
   * Reads the raw custom-data bytes; when they are shorter than the size, and the item is not a
   * signature, the DXL export may be used to recover more.
   */
  private byte[] getBinaryData(final Item item) {
    byte[] binaryData = new byte[0];

    try {
      binaryData = item.getValueCustomDataBytes(null);
    } catch (final Exception ne) {
      // ignore
    }

    if (binaryData == null) {
      binaryData = new byte[0];
    }
    // Null is normalised to an empty array first, so the length checks below never see null.
    if (binaryData.length >= this.size) {
      return binaryData;
    } // The value buffer was at least as big as the item length
    if (this.getDataType() == Item.SIGNATURE) {
      return binaryData;
    }
    if (Prefs.isUseBinaryDXL()) { // so the user requested it
      DxlExporter export = null;
      try {
        export = item.getParent().getParentDatabase().getParent().createDxlExporter();
        final Vector<String> restrict = new Vector<>();
        restrict.add(item.getName());
        export.setRestrictToItemNames(restrict);
        export.setForceNoteFormat(true);
        String dxl = export.exportDxl(item.getParent());
        // Locates the item element, then the next tag (the data element) and its closing '>', and
        // takes the text up to the next '<'; the MIME decoder accepts the line breaks in that
        // base64 text.
        int pos = dxl.indexOf("<item name='" + item.getName()); // Find the beginning of the item
        pos = dxl.indexOf('<', pos + 1); // Find the data element
        pos = dxl.indexOf('>', pos); // Find the end of the data element
        dxl = dxl.substring(pos + 1, dxl.indexOf('<', pos)); // Extract data up to the closing tag
        byte[] tmp = Base64.getMimeDecoder().decode(dxl); // Decode the BASE64 data
        // The decoded bytes replace the direct read only when longer, so a shorter export never
        // loses data.
        if (tmp.length > binaryData.length) {
          binaryData = tmp; // The DXL export was bigger, so use that value instead
        }
      } catch (final Throwable t) {
        if (Activator.getLogger().isLoggable(Level.FINE)) {
          Activator.getLogger().log(Level.FINE, "Error extracting binary data for " + this.getName(), t);
        }
      } finally {
        try {
          export.recycle();
        } catch (final Exception e) {
        }
      }
    }
    return binaryData;
  }

  @Override
  public Image getColumnImage(final int col) {
    return null;
  }

  /**
   * Columns in order: name, type, formatted size, summary flag, signed and encrypted flags, and
   * value.
   */
  @Override
  public String getColumnText(final int col) {
    switch (col) {
    case 0:
      return this.name;
    case 1:
      return this.getDataTypeString();
    case 2:
      return NumberFormat.getInstance().format(this.size);
    case 3:
      return this.summary ? "SUMMARY" : "";
    case 4:
      return ((this.signed ? "SIGNED" : "") + (this.encrypted ? " ENCRYPTED" : "")).trim();
    case 5:
      // Values of 256 characters or more are cut to their first 256 characters followed by "...".
      final String txt = this.getValueNoNull();
      return (txt.length() < 256) ? this.value
          : this.value.substring(0, 256) + "...";
    default:
      return "";
    }
  }

  @Override
  public Color getRowColor() {
    return this.rowColor;
  }

  @Override
  public void setRowColor(final Color rowColor) {
    this.rowColor = rowColor;
  }

  @Override
  public String getPreviewText() {
    return this.getInfo();
  }

  @Override
  public String toString() {
    return this.getName() + " " + this.value;
  }

  @Override
  public String getName() {
    return this.name == null ? "" : this.name;
  }

  /**
   * Adding the duplicate index keeps repeated names distinct, e.g. "Body-1".
   */
  @Override
  public String getSortableName() {
    return this.name + "-" + this.dupCount;
  }

  @Override
  public String getValue() {
    return this.value;
  }

  @Override
  public String getValueNoNull() {
    return this.value == null ? "" : this.value;
  }

  /**
   * List entries are joined with newlines; without a list the single value, or "", is returned.
   */
  @Override
  public String getValueList() {
    String result = "";
    if (this.values != null) {
      String div = "";
      for (final Object o : this.values) {
        result += div + o.toString();
        div = "\n";
      }
    } else {
      result = this.getValueNoNull();
    }
    return result;
  }

  @Override
  public int getDataType() {
    return this.itemType;
  }

  @Override
  public int getDupCount() {
    return this.dupCount;
  }

  @Override
  public boolean isEditable() {
    // Computed items are read-only; every other item reports as editable.
    if (this.computed) {
      return false;
    }
    return true;
  }

  @Override
  public boolean isList() {
    if (this.values != null) {
      return true;
    }
    return false;
  }

  @Override
  public boolean isBinaryType() { // Is the field the type a type where binary data should be
    // extracted?
    if (this.itemType == Item.ACTIONCD || this.itemType == 17 || this.itemType == Item.COLLATION
        || this.itemType == Item.FORMULA || this.itemType == Item.ICON || this.itemType == Item.LSOBJECT
        || this.itemType == Item.QUERYCD || this.itemType == Item.SIGNATURE || this.itemType == Item.USERDATA
        || this.itemType == FieldInfo.ITEM_OUTLINE_LIST || this.itemType == FieldInfo.ITEM_VIEW_TABLE_FORMAT) {
      return true;
    }
    return false;
  }

  @Override
  public byte[] getValueBytes() {
    // Binary types return the captured array, which can be empty; other types return their text in
    // UTF-8.
    if (this.isBinaryType()) {
      return this.binaryValue;
    }
    try {
      return this.getValueNoNull().getBytes("UTF-8");
    } catch (final UnsupportedEncodingException e) {
      return this.getValueNoNull().getBytes();
    }
  }

  @Override
  public String getDataTypeString() {
    // " List" is appended only for the types whose cases add it, and only when values exists.
    String addon = "";
    if (this.values != null) {
      addon = " List";
    }
    switch (this.itemType) {
    case Item.ATTACHMENT:
      return "Attachment";
    case Item.COLLATION:
      return "Collation";
    case Item.DATETIMES:
      return "Time\\Date" + addon;
    case ITEM_DATERANGE:
      return "Time\\Date Range" + addon;
    case Item.ERRORITEM:
      return "ErrorItem";
    case Item.NOTEREFS:
      return "Response Reference" + addon;
    case Item.ICON:
      return "Icon";
    case Item.LSOBJECT:
      return "LSObject";
    case Item.MIME_PART:
      return "MIME Part";
    case Item.NAMES:
      return "Names" + addon;
    case Item.NOTELINKS:
      return "Notes Links";
    case Item.NUMBERS:
      return "Number" + addon;
    case 1090:
      return "Embedded Object";
    case Item.OTHEROBJECT:
      return "Other Object";
    case Item.QUERYCD:
      return "QueryCD";
    case Item.READERS:
      return "Readers" + addon;
    case Item.UNKNOWN:
      return "Unknown";
    case Item.RICHTEXT:
      return "Rich Text";
    case Item.RFC822TEXT:
      return "RFC 822 Text";
    case Item.SIGNATURE:
      return "Cryptographic Signature";
    case Item.TEXT:
      return "Text" + addon;
    case Item.AUTHORS:
      return "Authors" + addon;
    case Item.UNAVAILABLE:
      return "Unavailable";
    case Item.USERDATA:
      return "User Data";
    case Item.USERID:
      return "UserID";
    case Item.ACTIONCD:
      return "ActionCD";
    case Item.FORMULA:
      return "Formula";
    case 17: // ITEM_AGENTINFO:
      return "Agent Info";
    case Item.HTML:
      return "HTML";
    case ITEM_VIEW_TABLE_FORMAT:
      return "View Table Format";
    case FieldInfo.ITEM_OUTLINE_LIST:
      return "Outline List";
    case 18: // ITEM_VIEWMAPDATA:
      return "View Map Data";
    case 19: // ITEM_VIEWMAPLAYOUT:
      return "View Map Layout";
    default:
      return "Unknown (" + this.itemType + ")";

    }
  }

  @Override
  public String getInfo() {
    // Header lines first (name, type, size, duplicate index, flags), then a blank line, then the
    // content.
    final StringBuffer ret = new StringBuffer();
    ret.append(Messages.get(Messages.LABEL_FIELD_NAME)).append(": ").append(this.name).append('\n');
    ret.append(Messages.get(Messages.LABEL_DATA_TYPE)).append(": ").append(this.getDataTypeString()).append('\n');
    ret.append(Messages.get(Messages.LABEL_DATA_LENGTH)).append(": ").append(this.size).append(' ')
    .append(Messages.get(Messages.LABEL_BYTES)).append('\n');
    if (this.dupCount > 0) {
      ret.append(Messages.get(Messages.LABEL_DUP_ITEM)).append(": ").append(this.dupCount).append('\n');
    }
    ret.append(Messages.get(Messages.LABEL_FIELD_FLAGS)).append(": ");
    if (this.signed) {
      ret.append("SIGN ");
    }
    if (this.encrypted) {
      ret.append("SEAL ");
    }
    if (this.summary) {
      ret.append("SUMMARY ");
    }
    if (this.authors) {
      ret.append("READ/WRITE-ACCESS ");
    }
    if (this.readers) {
      ret.append("READ-ACCESS ");
    }
    if (this.names) {
      ret.append("NAMES ");
    }
    if (this.computed) {
      ret.append("NOUPDATE ");
    }
    ret.append('\n').append('\n');
    if (this.error != null) {
      ret.append('\n').append(Messages.get(Messages.ERR_FIELD_INFO)).append(": ").append(this.error).append('\n');
    }
    // Lists print one entry per line; numbers and dates print bare; binary types print a dump with
    // 5 bytes per row; other text is quoted.
    if (this.values != null) {
      for (final String value : this.values) {
        ret.append(value).append('\n');
      }
    } else {
      if (this.itemType == Item.NUMBERS || this.itemType == Item.DATETIMES || this.itemType == ITEM_DATERANGE) {
        ret.append(this.getValueNoNull());
      } else {
        if (this.isBinaryType()) {
          ret.append(this.binaryDataToString(this.binaryValue, this.size, 5));
        } else {
          ret.append('"').append(this.getValueNoNull()).append('"');
        }
      }
    }
    return ret.toString();
  }

  @Override
  public String getCSVText() {
    final StringBuffer ret = new StringBuffer();
    ret.append(this.q(this.name));
    ret.append(this.q(this.getDataTypeString()));
    ret.append(this.q(this.size + ""));
    ret.append(this.summary ? this.q("SUMMARY") : this.q(""));
    ret.append(this.names ? this.q("NAMES") : this.q(""));
    ret.append(this.authors ? this.q("AUTHORS") : this.q(""));
    ret.append(this.readers ? this.q("READERS") : this.q(""));
    ret.append(this.encrypted ? this.q("ENCRYPTED") : this.q(""));
    ret.append(this.signed ? this.q("SIGNED") : this.q(""));
    ret.append(this.q(this.value, false));
    return ret.toString();
  }

  @Override
  public String getCSVHeader() {
    final StringBuffer ret = new StringBuffer();
    ret.append(this.q("FIELD NAME"));
    ret.append(this.q("DATA TYPE"));
    ret.append(this.q("SIZE"));
    ret.append(this.q("SUMMARY"));
    ret.append(this.q("NAMES"));
    ret.append(this.q("AUTHORS"));
    ret.append(this.q("READERS"));
    ret.append(this.q("ENCRYPTED"));
    ret.append(this.q("SIGNED"));
    ret.append(this.q("VALUE", false));
    return ret.toString();
  }

  private String q(final String str) {
    return this.q(str, true);
  }

  /**
   * Wraps str in quotes with inner quotes doubled and a comma added unless suffix is false, e.g.
   * a"b becomes "a""b",; null gives a pair of quotes.
   */
  private String q(final String str, final boolean suffix) {
    String t = str == null ? "\"\"" : "\"" + str.replace("\"", "\"\"") + "\"";
    if (suffix) {
      t += ",";
    }
    return t;
  }
}
