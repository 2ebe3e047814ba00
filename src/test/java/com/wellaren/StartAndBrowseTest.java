package com.wellaren;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;

import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumBrowseFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import app.core.data.forum.Forum;

public class StartAndBrowseTest extends ForumTestBase {
  public static List<String> names(ForumBrowseFragment fragment) {
    List<String> names = new ArrayList<String>();
    ListAdapter adapter = fragment.getListAdapter();
    for (int i = 0; i < adapter.getCount(); i++) names.add(((Forum) adapter.getItem(i)).name);
    return names;
  }

  @Test
  public void startShowsTheRootForums() throws Exception {
    MainActivity activity = start();
    ForumBrowseFragment browse = top(activity, ForumBrowseFragment.class);
    assertEquals(List.of("News", "Community", "Help"), names(browse));
  }
}
