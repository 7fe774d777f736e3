/*
 * Lists surveys by name in a RecyclerView and reports taps by position. Each holder keeps the
 * position it was last bound to, and its click handler passes that position to the
 * SurveyClickListener given at construction.
 */
package pl.elnobex.mkonferencja.adapter;

import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.config.ConfigManager;
import pl.elnobex.mkonferencja.model.Survey;

public class SurveyAdapter extends RecyclerView.Adapter<SurveyAdapter.SurveyViewHolder> {
  public ArrayList<Survey> items;
  private final SurveyClickListener listener;

  public interface SurveyClickListener {
    void onSurveyClick(int position);
  }

  public SurveyAdapter(ArrayList<Survey> items, SurveyClickListener listener) {
    this.items = items;
    this.listener = listener;
  }

  @Override
  public SurveyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    View view = inflater.inflate(R.layout.item_survey, parent, false);

    return new SurveyViewHolder(view, listener);
  }

  @Override
  public void onBindViewHolder(SurveyViewHolder vh, int i) {
    Survey item = items.get(i);
    // The bound position is stored on the holder because the click handler reads it later.
    // Rebinding a reused holder updates it.
    vh.position = i;
    vh.nameView.setText(item.name);
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  public static class SurveyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public TextView nameView;
    /**
     * Last bound position, meaningful only after onBindViewHolder has run.
     */
    public int position;
    private SurveyClickListener listener;

    public SurveyViewHolder(View row, SurveyClickListener listener) {
      super(row);
      this.listener = listener;
      // The whole row is the click target, and the holder itself handles the click.
      row.setOnClickListener(this);
      nameView = (TextView) row.findViewById(R.id.textViewSurveyName);

      ImageView ivDot = (ImageView) row.findViewById(R.id.imageView4);
      // The dot is tinted with the accent colour once, when the holder is created, not on each
      // bind.
      ivDot.setColorFilter(ConfigManager.colorAccent, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public void onClick(View view) {
      // With a null listener, taps do nothing.
      if (listener != null)
        listener.onSurveyClick(position);
    }
  }
}
