package ag.a24h.v5.program;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Program;
import ag.a24h.common.EventsActivity;
import ag.a24h.epg.EpgInfoFragment;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Page of a TV program (from the filters, the home rows and the EPG's "more"): the program's
 * details in the EPG's info panel (EpgInfoFragment: poster, age, genres and year, ratings,
 * description, favourite). The intent carries "program_id" (an int or a long, as the callers put
 * it); the program is loaded (programs/{id}) and handed to the panel with "show_program".
 */
public class ProgramActivity extends EventsActivity {

    private long programId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object id = getIntent().getExtras() == null ? null : getIntent().getExtras().get("program_id");
        programId = id instanceof Number ? ((Number) id).longValue() : 0;
        if (programId == 0) {
            finish();
            return;
        }
        Metrics.page("program", programId);

        FrameLayout root = new FrameLayout(this);
        root.setId(View.generateViewId());
        root.setBackgroundResource(R.color.background_base);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new EpgInfoFragment()).commit();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        load();
    }

    private void load() {
        Program.one(programId, new Program.LoaderOne() {
            @Override
            public void onLoad(Program program) {
                if (isFinishing() || program == null)
                    return;
                action("show_program", 0, program);
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Metrics.back("program");
        super.onActivityResult(requestCode, resultCode, data);
    }
}
