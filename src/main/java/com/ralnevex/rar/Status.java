/*
 * Draws the main list's status bar for one FileListViewer. setDir shows the current archive or
 * folder name with extra text, plus the RAR icon in archive mode. setSelected shows selected/total
 * item counts on the left and sizes on the right. When nothing is selected, it hands back to the
 * viewer's setStatus. Both methods look up their views in the viewer's host activity on each call.
 */
package com.ralnevex.rar;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class Status
{
  private FileListViewer listViewer;

  Status(FileListViewer flv)
  {
    listViewer = flv;
  }

  /**
   * A non-null curPath gives a bold name from PathF.pointToName, followed by an italic lowercase
   * rar4 note when arcFormat is 0 and rar4 is set. text is appended unless it is "/" while a path
   * is shown: curPath "x.rar" with text "/" shows only the bold name. The right side is cleared.
   */
  void setDir(String curPath, String text)
  {
    String path_status = "";
    if (curPath != null) // Archive or directory start.
    {
      path_status = "<b>" + PathF.pointToName(curPath) + "</b>";
      if (listViewer.arcInfo.arcFormat == 0 && listViewer.arcInfo.rar4)
        path_status += "<i>(" + (StrF.st(R.string.arcopt_rar4).toLowerCase(Locale.US)) + ")</i>";
    }

    String status_text = path_status;
    if (text != null && (curPath == null || !text.equals("/")))
      status_text += text;
    AppCompatActivity host = listViewer.hostActivity;
    TextView status_view = host.findViewById(R.id.mainlist_status);
    // MixF.fromHtml turns the b and i tags into styled text.
    status_view.setText(MixF.fromHtml(status_text));

    TextView status_view_right = host.findViewById(R.id.mainlist_status_right); // Right.
    status_view_right.setText("");

    ImageView micro_view = host.findViewById(R.id.mainlist_icon_micro);
    if (listViewer.arcMode)
    {
      micro_view.setImageResource(R.drawable.ic_rar_micro);
      micro_view.setVisibility(View.VISIBLE);
    }
    else
      micro_view.setVisibility(View.GONE);
  }

  /**
   * Recounts over the whole list, skipping dummy items. Sizes are summed in long and formatted by
   * StrF.getShortSize: 2 of 5 items shows "2 / 5" on the left and both short sizes, separated by "
   * / ", on the right.
   */
  void setSelected()
  {
    int selFileCount = 0;
    int totalFileCount = 0;
    long selFileSize = 0;
    long totalFileSize = 0;

    for (ListItem item : listViewer.fileList)
    {
      if (item.isDummy())
        continue;
      totalFileCount++;
      totalFileSize += item.size;
      if (item.selected)
      {
        selFileCount++;
        selFileSize += item.size;
      }
    }
    if (selFileCount == 0)
    {
      listViewer.setStatus();
      return;
    }

    String countStr = String.format(Locale.US, "%d / %d", selFileCount, totalFileCount);
    String sizeStr = String.format(Locale.US, "%s / %s", StrF.getShortSize(selFileSize), StrF.getShortSize(totalFileSize));
    AppCompatActivity host = listViewer.hostActivity;

    TextView status_view = host.findViewById(R.id.mainlist_status);
    status_view.setText(countStr);

    TextView status_view_right = host.findViewById(R.id.mainlist_status_right); // Right.
    status_view_right.setText(sizeStr);

    ImageView micro_view = host.findViewById(R.id.mainlist_icon_micro);
    // The icon is hidden. In right-to-left layouts INVISIBLE keeps its space, while GONE removes
    // it.
    micro_view.setVisibility(SystemF.isRTL() ? View.INVISIBLE : View.GONE);
  }
}
