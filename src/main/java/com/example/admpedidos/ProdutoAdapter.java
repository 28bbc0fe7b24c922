/*
 * Shows Produto rows in a RecyclerView. The user changes a row's quantity with plus and minus
 * buttons, or its price and quantity in a long-press dialog. Two lists are kept:
 * listaProdutosOriginal is the full set, and listaProdutos is what is displayed, rebuilt by
 * filtrar from the full set. Both hold the Produto objects the caller passed in, so every edit
 * changes those objects directly and the caller sees it without any callback.
 */
package com.example.admpedidos;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProdutoAdapter extends RecyclerView.Adapter<ProdutoAdapter.ProdutoViewHolder> {
    private Context context;
    /**
     * listaProdutos is the filtered view that getItemCount and onBindViewHolder use;
     * listaProdutosOriginal is the unfiltered source for filtrar. They are separate ArrayLists
     * that share their element objects.
     */
    private List<Produto> listaProdutos,listaProdutosOriginal;

    public ProdutoAdapter(Context context, List<Produto> listaProduto) {
        this.context = context;
        // Because these are copies, later changes to the caller's list show up only after
        // setListaProdutos is called.
        this.listaProdutos = new ArrayList<>(listaProduto);
        this.listaProdutosOriginal = new ArrayList<>(listaProduto); // Mantém uma cópia original
    }
    // Método para atualizar a lista de produtos e notificar o adaptador
    public void setListaProdutos(List<Produto> novaLista) {
        // listaProdutos is cleared and refilled in place, while the original is replaced by a
        // fresh copy. Any active filter is dropped and all products show.
        listaProdutos.clear();
        listaProdutos.addAll(novaLista);
        listaProdutosOriginal = new ArrayList<>(novaLista); // Atualiza a lista original também
        notifyDataSetChanged(); // Atualiza a RecyclerView
    }

    @Override
    public ProdutoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d("DEBUG_ADAPTER", "chamado");
        View view = LayoutInflater.from(context).inflate(R.layout.item_pedido, parent, false);
        return new ProdutoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProdutoViewHolder holder, int position) {
        // position indexes the filtered list, so each row binds to the object at that place in the
        // current view.
        Produto produto = listaProdutos.get(position);
        holder.tvCodigoProduto.setText(produto.getCodigo());
        holder.tvNomeProduto.setText(produto.getDescricao());
        // Uses the default locale, so the decimal separator can be a comma, unlike the Locale.US
        // text in the dialog.
        holder.tvPrecoUnitario.setText(String.format("%.2f",produto.getPrecoUnitario()));
        holder.tvQuantidade.setText(String.valueOf(produto.getQuantidade()));

        // The listeners capture this row's produto and holder. They are set again on every bind,
        // so a recycled holder acts on its new product.
        holder.itemView.setOnLongClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Alterar Preço e Quantidade");

            // Layout do Dialog
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(20, 20, 20, 20);

            //preco unitario
            EditText input = new EditText(context);
            input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
            input.setText(String.valueOf(produto.getPrecoUnitario()));
            input.setHint("Preço Unitário");

            input.addTextChangedListener(new TextWatcher() {
                boolean isEditing = false;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // Moving the cursor to the end comes before the guard, so it also runs on the
                    // nested call.
                    input.setSelection(input.getText().length());
                    // setText below re-enters this watcher synchronously; the flag makes that
                    // nested call return without formatting again.
                    if (isEditing) return;
                    isEditing = true;

                    String texto = s.toString().replaceAll("[^\\d]", ""); // Remove tudo que não for número
                    if (!texto.isEmpty()) {
                        // Digits are read as cents: typing 1, 2, 3, 4 leaves 1234, shown as 12.34.
                        // Typing 5 after 12.34 gives 12345, shown as 123.45.
                        double valor = Double.parseDouble(texto) / 100; // Divide para formatar corretamente
                        input.setText(String.format(Locale.US, "%.2f", valor));
                        input.setSelection(input.getText().length()); // Posiciona o cursor corretamente
                    }

                    isEditing = false;
                }
            });

            layout.addView(input);


            // Input para quantidade
            EditText inputQtde = new EditText(context);
            inputQtde.setInputType(android.text.InputType.TYPE_CLASS_NUMBER );
            // Shown with no decimals, so 2.0 appears as 2.
            inputQtde.setText(String.format(Locale.US, "%.0f", produto.getQuantidade()));
            inputQtde.setHint("Quantidade");
            inputQtde.addTextChangedListener(new TextWatcher() {
                boolean isEditing = false;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    inputQtde.setSelection(inputQtde.getText().length());
                    if (isEditing) return;
                    isEditing = true;
                    String texto = s.toString().replaceAll("[^\\d]", ""); // Remove tudo que não for número
                    if (!texto.isEmpty()) {
                        // Quantity is read in whole units, so typing 3 gives 3.
                        double valor = Double.parseDouble(texto);
                        // Leading zeros disappear here: 007 becomes 7.
                        inputQtde.setText(String.format(Locale.US, "%.0f", valor));
                        inputQtde.setSelection(inputQtde.getText().length()); // Posiciona o cursor corretamente
                    }

                    isEditing = false;
                }
            });
            layout.addView(inputQtde);
            builder.setView(layout);

            // Botões do Dialog
            builder.setPositiveButton("Ok", (dialog, which) -> {
                String novoPrecoStr = input.getText().toString();
                String novaQtdeStr = inputQtde.getText().toString();
                // If either field is empty, the dialog closes with nothing changed and no message.
                if (!novoPrecoStr.isEmpty() && !novaQtdeStr.isEmpty()) {
                    try {
                        // Both strings come from the watchers' Locale.US output, so
                        // Double.parseDouble can read them. The catch covers any text it still
                        // cannot parse.
                        double novoPreco = Double.parseDouble(novoPrecoStr);
                        double novaQtde = Double.parseDouble(novaQtdeStr);

                        // Atualiza os dados do produto
                        produto.setPrecoUnitario(novoPreco);
                        produto.setQuantidade(novaQtde);

                        // Atualiza os TextViews da linha específica no RecyclerView
                        holder.tvPrecoUnitario.setText(String.format("%.2f", novoPreco));
                        holder.tvQuantidade.setText(String.format("%.2f", novaQtde));

                        // Rebinding redraws every visible row from the Produto fields, which
                        // replaces the text set just above.
                        notifyDataSetChanged(); // Atualiza a lista
                    } catch (NumberFormatException e) {
                        Toast.makeText(context, "Valores inválido!", Toast.LENGTH_LONG).show();
                    }
                }
            });

            builder.setNegativeButton("Cancelar", (dialog, which) -> dialog.dismiss());

            builder.show();
            return true; // Indica que o evento foi consumido
        });



        // Ação do botão Aumentar
        holder.btnAumentar.setOnClickListener(v -> {
            // There is no upper bound. The value is stored on the shared Produto, so the
            // activity's save sees it.
            double novaQuantidade = produto.getQuantidade() + 1;
            produto.setQuantidade(novaQuantidade);
            holder.tvQuantidade.setText(String.valueOf(novaQuantidade));
            notifyDataSetChanged();
        });

        // Ação do botão Diminuir
        holder.btnDiminuir.setOnClickListener(v -> {
            double novaQuantidade = produto.getQuantidade() - 1;
            // Stops at zero: from 0 the result -1 fails this check and nothing changes. A value
            // such as 0.5 also cannot go below zero.
            if (novaQuantidade >= 0) {
                produto.setQuantidade(novaQuantidade);
                holder.tvQuantidade.setText(String.valueOf(novaQuantidade));
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return listaProdutos.size();
    }

    public static class ProdutoViewHolder extends RecyclerView.ViewHolder {
        TextView tvCodigoProduto, tvNomeProduto, tvPrecoUnitario, tvQuantidade;
        Button btnAumentar, btnDiminuir;

        public ProdutoViewHolder(View itemView) {
            super(itemView);
            tvCodigoProduto = itemView.findViewById(R.id.tvCodigoProduto);
            tvNomeProduto = itemView.findViewById(R.id.tvNomeProduto);
            tvPrecoUnitario = itemView.findViewById(R.id.tvPrecoUnitario);
            tvQuantidade = itemView.findViewById(R.id.tvQuantidade);
            btnAumentar = itemView.findViewById(R.id.btnAumentar);
            btnDiminuir = itemView.findViewById(R.id.btnDiminuir);

        }
    }
    // Método para filtrar a lista
    public void filtrar(String query) {
        // The list is rebuilt from listaProdutosOriginal on each call, so both narrowing and
        // widening the query work.
        listaProdutos.clear();
        if (query.isEmpty()) {
            listaProdutos.addAll(listaProdutosOriginal); // Mostra todos os produtos se a busca estiver vazia
        } else {
            // A query of only spaces is not empty but trims to "". Every description contains "",
            // so all products show. Matching ignores case and looks for a substring of the
            // description only.
            String filtro = query.toLowerCase().trim(); // Normaliza a busca
            for (Produto produto : listaProdutosOriginal) {
                if (produto.getDescricao().toLowerCase().contains(filtro)) { // Filtra por contenção
                    listaProdutos.add(produto);
                }
            }
        }
        notifyDataSetChanged();  // Atualiza a RecyclerView com a nova lista filtrada
    }
}
