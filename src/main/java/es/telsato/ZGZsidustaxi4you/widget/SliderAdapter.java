/*
 * RecyclerView adapter for the slider. It keeps the caller's list by reference and binds each
 * page's image and description. With two or more slides it adds two pages and maps each page to a
 * slide by modular offset.
 */
package es.telsato.ZGZsidustaxi4you.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import es.telsato.ZGZsidustaxi4you.R;

import java.util.List;

/**
 * Pages of the promotions slider. With more than one slide there are two extra pages so the
 * slider can loop: page p shows slide (p - 2) mod size, so page 2 is the first slide.
 */
public class SliderAdapter extends RecyclerView.Adapter<SliderAdapter.SliderViewHolder> {

    private final List<SliderItem> sliderItems;

    public SliderAdapter(List<SliderItem> sliderItems) {
        this.sliderItems = sliderItems;
    }

    @NonNull
    @Override
    public SliderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SliderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_slider, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SliderViewHolder holder, int position) {
        int size = sliderItems.size();
        // Example with 3 slides: there are 5 pages, and floorMod(p - 2, 3) gives slides 1, 2, 0,
        // 1, 2 for pages 0 to 4. A single slide is bound directly at page 0.
        SliderItem item = sliderItems.get(size > 1 ? Math.floorMod(position - 2, size) : position);
        holder.image.setImageBitmap(item.getImage());
        holder.description.setText(item.description);
        // A null or empty description hides the text view so it takes no space.
        holder.description.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        // An empty list gives 0 pages and a single slide gives 1. Only lists of two or more get
        // the two extra pages.
        return sliderItems.size() > 1 ? sliderItems.size() + 2 : sliderItems.size();
    }

    static class SliderViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView description;

        SliderViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.slider_image);
            description = itemView.findViewById(R.id.slider_description);
        }
    }
}
