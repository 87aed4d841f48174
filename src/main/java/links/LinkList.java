package links;

/** Links shown as a list (the shop page): each one a title and the url it opens. */
public class LinkList {
    public static class Link {
        public String title;
        public String url;

        public Link(String title, String url) {
            this.title = title;
            this.url = url;
        }
    }
}
