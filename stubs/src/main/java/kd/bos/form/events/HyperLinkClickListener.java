// Stand-in for the platform's hyperlink-click listener (kd.bos).
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
